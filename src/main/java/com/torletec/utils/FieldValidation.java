package com.torletec.utils;

import intradoc.shared.SharedObjects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods for validating entity data.
 *
 * The validateField method can be invoked directly or in a filter.
 */
public class FieldValidation
{
    public final static String REGEX_CONFIG_PREFIX = "ECS_BASEUTILS_REGEX_";
    public final static String REGEX_CONFIG_SUFFIX_EMAIL_ADDR = "EMAIL1";
    
    /**
     * Validate a specific field against a field type.
     * 
     * @param inputStr - the field to be tested
     * @param regexType - the type of regex expected for this field - these are held in the UCM config file
     * @return boolean - true if the field matches the regex, false otherwise
     * @throws Exception - if no regex is configured for the type, or Stellent server exceptions
     */
    public static boolean validateField(String inputStr, String regexType) throws Exception 
    {
        boolean matchFound = false;
        
        Log.debug("Entering formValidationValidateField() [" + inputStr + "," + regexType + "]");
        
        // For example, "EMAIL1" reads the config key "ECS_BASEUTILS_REGEX_EMAIL1".
        String parameter = REGEX_CONFIG_PREFIX + regexType;
        String regex = SharedObjects.getEnvironmentValue(parameter);

        // A missing or empty pattern throws instead of returning false, so misconfiguration can be
        // told apart from a non-matching value.
        if ((regex == null) || (regex.length() == 0))
        {
            throw new Exception ("No UCM config value found for parameter " + parameter);
        }
        else
        {
            // Matching ignores case, and the pattern is recompiled on every call.
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

            Matcher matcher = pattern.matcher(inputStr);

            // matches() requires the whole input to fit the pattern, not just a substring. A null
            // inputStr throws here.
            if (matcher.matches())
            {
                matchFound = true;
            }
            
            Log.debug("Exiting formValidationValidateField() [match found:" + matchFound + " for regex " + regex + "]");
        }
            
        return matchFound;
    }
    
    /**
     * Validate that the supplied email address is valid in terms of its
     * regex as defined in the UCM config.
     * 
     * @param inputStr - the field to be tested
     * @return boolean - true if the field matches the regex, false otherwise
     * @throws Exception - Stellent server exceptions
     */
    public static boolean validateEmailAddress(String inputStr) throws Exception
    {
        return validateField(inputStr, REGEX_CONFIG_SUFFIX_EMAIL_ADDR);
    }    
}
