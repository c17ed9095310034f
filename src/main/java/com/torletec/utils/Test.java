/*
 * Builds one document on a facade, sets its title, type and security group, then checks the same
 * local file in three times with a checkout between each pair.
 */
package com.torletec.utils;

import com.torletec.utils.stellent.LWDocument;
import com.torletec.utils.stellent.LWFacade;

import java.io.File;

/**
 * Manual test: checks a document in and out repeatedly.
 */
public class Test {

	public Test() {
		
	}
	
	public static void main(String[] args) throws Exception {
		Test t = new Test();	
		t.LWBinderTest();
		
	}

	protected void LWBinderTest() throws Exception {
		
		LWFacade lwf = new LWFacade("dev-server.example", "sysadmin");
		

		LWDocument lwd = new LWDocument(lwf);
		lwd.setTitle("SAMPLE TEST");
		lwd.setDocType("Document");
		lwd.setSecurityGroup("Public");
		lwd.checkin(new File("c:/temp/pageContent.xml"));
		// Each later checkin reuses this same document object, so its checkout comes first.
		lwd.checkout();
		lwd.checkin(new File("c:/temp/pageContent.xml"));
		lwd.checkout();
		lwd.checkin(new File("c:/temp/pageContent.xml"));
		
	}
	
}
