package com.torletec.utils.stellent.idoc;

import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;
import com.torletec.utils.stellent.DateFormatter;

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.common.ScriptUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.server.Service;
import intradoc.server.script.ScriptExtensionUtils;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Script extension adding formatDateRelative, log4j, ecslc and unescapeHtml. Each name's index in
 * m_functionTable must match the function id in the first column of m_functionDefinitionTable.
 */
public class EcsScriptExtensions   extends ScriptExtensionsAdaptor
	
{
	public EcsScriptExtensions() {
			m_variableTable = new String[0];
			m_variableDefinitionTable = new int[0][];

			// Add custom functions to functions table
			m_functionTable = new String[]{

					"formatDateRelative",
					"log4j",
					"ecslc",
					"unescapeHtml"
					
			};		

			// {function id, required arg count (-1 = variable), arg1 type, arg2 type, result type}
			m_functionDefinitionTable = new int[][]
					{

					{0, 1, 3, -1, 0},  /// Format single date in relative format
					{1, 1, 0, -1, -1} // log4j - arg1 as a string
					,{2, -1, 0, 0, 0} // ecslc - key, args. Needs -1 as accepts a variable number of args
					,{3, 1, 0, -1, 0} // unescapeHtml - arg1 as a string

				};
			
	}

			
			/**
			 * ecslc needs at least a key and a second argument. Anything after those two is passed
			 * on as substitution values.
			 */
			public static final int ECSLC_MIN_SCRIPT_ARGS = 2;
			
			/**
			 * Read once when the class loads; any non-blank value turns on localisationLogging
			 * output.
			 */
			private static String enableLocalisationLogging = SharedObjects.getEnvironmentValue("ECS_BASEUTILS_ENABLE_LOCALISATION_LOGGING");
			/*
			 * Evaluates the custom script functions declared in the function table
			 */
			public boolean evaluateFunction(ScriptInfo scriptInfo, Object[] arguments, ExecutionContext context) throws ServiceException {
					
				int[] functionDefinition = (int[])scriptInfo.m_entry;
				String functionName = scriptInfo.m_key;
				// The last slot of arguments receives the return value, so the script itself
				// passed arguments.length - 1 values.
				int numArguments = arguments.length - 1;

				// test inputs
				int mustHave = ((int[])scriptInfo.m_entry)[1];
				// A required count of -1 skips this check, so ecslc relies on its own minimum
				// check further down.
				if ((mustHave >= 0) && (mustHave != numArguments)) {
					String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, functionName, String.valueOf(mustHave));
					throw new IllegalArgumentException(errMsg);
				}
				// get service to evaluate in and user data where required
				String errMsg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, functionName, "Service");

				Service service = ScriptExtensionUtils.getService(context, errMsg);
				
				service.getBinder();
				// Every function, including log4j, fails with a ServiceException when no UserData
				// is cached in the context.
				UserData userData = (UserData)context.getCachedObject("UserData");
				if (userData == null) {
					errMsg = LocaleUtils.encodeMessage("csUserDataNotAvailable", null, functionName);
				    throw new ServiceException(errMsg);
				}

				// define and initialise input parameters depending on parameter data types required

				String sArg1 = null;
				String sArg2 = null;
				long lArg1 = 0;  // Long primitive
				long lArg2 = 0;
				Date dArg1 = null;
				Date dArg2 = null;
				
				// Only the types 0 (string), 1 (long) and 3 (date) are converted; any other type
				// leaves the argument null or zero.
				if(numArguments>0){
					if (functionDefinition[2] == 0 ) { // String
						sArg1 = ScriptUtils.getDisplayString(arguments[0], context);
					} else if (functionDefinition[2] == 1) {  // long
						lArg1 = ScriptUtils.getLongVal(arguments[0], context);
					} else if (functionDefinition[2] == 3) { // date
						dArg1 = ScriptUtils.getDateVal(arguments[0], context);
					}
				}
				
				if(numArguments>1){
					// now re-use args defn for second
					if (functionDefinition[3] == 0 ) { // String
						sArg2 = ScriptUtils.getDisplayString(arguments[1], context);
					} else if (functionDefinition[3] == 1 ) {  // long
						lArg2 = ScriptUtils.getLongVal(arguments[1], context);
					} else if (functionDefinition[3] == 3 ) { // date
						dArg2 = ScriptUtils.getDateVal(arguments[1], context);
					}
				}
				
				// define and initialise return depending on what we're expecting back from function
				boolean bResult = false;
				// bResult, iResult and dResult keep their defaults; every function here returns
				// through oResult.
				int iResult = 0;
				double dResult=0.0;
				Object oResult =null;

				//EVALUATE FUNCTION
				switch (functionDefinition[0]) {
				
				case 0:		
						String fDate = DateFormatter.getRelativeDate(dArg1);
						Log.debug("Formatting date as relative: " + dArg1 + " -> " + fDate);
						oResult = fDate;
						break;
					
				case 1:		
						Log.debug(sArg1);
						System.out.println(sArg1);
						oResult = null;
						break;
					
				case 2:
						localisationLogging("ecslc() args >>" + "sArg1: " + sArg1 + ", sArg2: " + sArg2);
						
						if(numArguments < ECSLC_MIN_SCRIPT_ARGS) {
							errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, functionName, String.valueOf(ECSLC_MIN_SCRIPT_ARGS));
							throw new IllegalArgumentException(errMsg);
						}
						
						// For example, ecslc("key", "", "a", "b") gives numArguments 4, so
						// optionalExpressions holds "a" and "b".
						Object[] optionalExpressions = new Object[numArguments-2];	///two mandatory args
						System.arraycopy(arguments, 2, optionalExpressions, 0, optionalExpressions.length);	///copy the optional args that follow the two mandatory ones
						
						if (sArg2 == null || sArg2.length() == 0) {
							oResult = LocaleResources.getString(sArg1, context, (optionalExpressions));
							localisationLogging("oResult 1: " + oResult);
						} else {
							// For example, sArg1 "title" with sArg2 "en-GB" builds the key
							// "en.GB.title".
							String key = sArg2.replaceAll("-", ".") + "." + sArg1;
							localisationLogging("key: " + key);
							String localizedValue = LocaleResources.getStringInternal(key);	///returns null if not found
							
							localisationLogging("localizedValue: " + localizedValue);
			
							// A missing key returns the first argument unchanged and logs the miss
							// instead of throwing.
							if(localizedValue == null) {
								oResult = sArg1;
								
								errMsg = "ecslc(), unable to find value for key " + key;
								Log.error(errMsg);
								if(SystemUtils.m_verbose) {
									SystemUtils.trace("localization", errMsg);
								}
							} else {
								oResult = LocaleResources.substituteString(localizedValue, (optionalExpressions), context);
								localisationLogging("oResult 2: " + oResult);
							}
						}
						break;
				case 3:		
					oResult = StringEscapeUtils.unescapeHtml(sArg1);
					break;
				
				default:
						// Returning false reports that this function id is not handled by this
						// extension.
						return false;
				}

				// The result goes into the reserved last argument slot, converted according to the
				// result type in column 4.
				arguments[numArguments] = ScriptExtensionUtils.computeReturnObject(functionDefinition[4], bResult, iResult, dResult, oResult);
						
				return true;
			}

			// logs only when the localisation logging environment value is set
			private void localisationLogging(String message){
				
				if (!StringUtils.stringIsBlank(enableLocalisationLogging)){
					Log.info(message);   
				}
			}			
}
