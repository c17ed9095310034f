/*
 * Starts a content server with its default settings and sends GENERATE_DOCUMENT, UPDATE_DOCUMENT,
 * CHECKIN_NEW, CHECKOUT and GET_TEST_PAGE over its binder port. Results are checked in the
 * server's item store, keyed as "<dDocName>~<revision>". Templates go in through LWFacade from
 * template.txt in dir, which every checkInTemplate call overwrites. Server and store are shared by
 * the tests, so items checked in by one test stay for the next.
 */
package com.torletec.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torletec.utils.stellent.LWFacade;

import standin.ContentServer;
import standin.HdaForm;

/** Services of the component that call back into the same stand-in host through LWFacade/ServiceUtils. */
public class DocumentServicesTest {
	static ContentServer server;
	static File dir = new File("target/docs-test-" + System.nanoTime());

	@BeforeClass
	public static void start() throws Exception {
		Properties config = standin.HostConfig.load(dir);
		server = ContentServer.start(config);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Returns the whole reply, locals and result sets.
	 */
	static HdaForm call(HdaForm form) throws Exception {
		return standin.HostConfig.exchange(form, server.getBinderPort());
	}

	/**
	 * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	static HdaForm form(String... pairs) {
		HdaForm form = new HdaForm();
		for (int i = 0; i < pairs.length; i += 2) {
			form.local.setProperty(pairs[i], pairs[i + 1]);
		}
		return form;
	}

	/**
	 * Returns the new item's dDocName, which tests use both as templateId and in store keys such
	 * as name + "~1".
	 */
	static String checkInTemplate(String text) throws Exception {
		// Created here because nothing else makes dir before the first check-in.
		dir.mkdirs();
		File f = new File(dir, "template.txt");
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return new LWFacade().checkInNew(null, null, "Document", "Template", "sysadmin", "Public", "", f.getPath());
	}

	@Test
	public void generateDocumentFromATemplate() throws Exception {
		// The tag <<name      >> is 14 characters long, so "Smith" is padded with 9 spaces to fill
		// it.
		String template = checkInTemplate("Dear <<name      >>, ref <<ref>>.");
		// metadataFields names the fields copied onto the new item, metadataInContent the tags
		// filled in its content, and generateFileNameFromTitle gives dOriginalName "Letter.txt".
		HdaForm reply = call(form("IdcService", "GENERATE_DOCUMENT", "templateId", template, "dDocTitle", "Letter",
				"dDocType", "Document", "dSecurityGroup", "Public", "metadataFields", "xComments",
				"xComments", "generated", "metadataInContent", "name", "name", "Smith", "generateFileNameFromTitle", "y"));
		// For a new item newDocumentId carries its dDocName; the message prints every local if it
		// is missing.
		String name = reply.local.getProperty("newDocumentId");
		assertNotNull(reply.local.toString(), name);
		assertEquals("txt", reply.local.getProperty("newDocumentExtension"));
		Properties meta = standin.HostConfig.store(server).get(name + "~1");
		assertEquals("Letter", meta.getProperty("dDocTitle"));
		assertEquals("generated", meta.getProperty("xComments"));
		assertEquals("Letter.txt", meta.getProperty("dOriginalName"));
		// each region keeps its length; an unlisted tag is blanked
		assertEquals("Dear Smith         , ref        .", new LWFacade().getContent(name, "UTF-8"));
		// a dDocName that exists gets a new revision
		reply = call(form("IdcService", "GENERATE_DOCUMENT", "templateId", template, "dDocTitle", "Letter 2",
				"dDocType", "Document", "dSecurityGroup", "Public", "metadataFields", "dDocName", "dDocName", name));
		// a revision's check-in gives its dID
		assertEquals(standin.HostConfig.store(server).get(name + "~2").getProperty("dID"), reply.local.getProperty("newDocumentId"));
		assertEquals("Letter 2", standin.HostConfig.store(server).get(name + "~2").getProperty("dDocTitle"));
		// An unknown template gives StatusCode -1 and a message that names it.
		reply = call(form("IdcService", "GENERATE_DOCUMENT", "templateId", "NOSUCH", "dDocTitle", "t",
				"dDocType", "Document", "dSecurityGroup", "Public"));
		assertEquals("-1", reply.local.getProperty("StatusCode"));
		assertTrue(reply.local.getProperty("StatusMessage"), reply.local.getProperty("StatusMessage").contains("NOSUCH"));
	}

	@Test
	public void updateDocumentByReleaseState() throws Exception {
		// Items checked in through LWFacade are updated in place by dID, so no second revision
		// appears.
		String name = checkInTemplate("content");
		Properties first = standin.HostConfig.store(server).get(name + "~1");
		HdaForm reply = call(form("IdcService", "UPDATE_DOCUMENT", "dID", first.getProperty("dID"), "dDocName", name, "xComments", "in place"));
		assertEquals(reply.local.toString(), "0", reply.local.getProperty("StatusCode"));
		// This reads the entry fetched before the update, so it relies on the store handing out
		// its live properties.
		assertEquals("in place", first.getProperty("xComments"));
		assertNull(standin.HostConfig.store(server).get(name + "~2"));
		File draft = new File(dir, "draft.txt");
		Files.write(draft.toPath(), "draft".getBytes("UTF-8"));
		// CHECKIN_NEW with dReleaseState N; primaryFile:path gives the upload's absolute path.
		name = call(form("IdcService", "CHECKIN_NEW", "dDocTitle", "Draft", "dDocType", "Document", "dSecurityGroup", "Public",
				"dReleaseState", "N", "primaryFile", draft.getName(), "primaryFile:path", draft.getAbsolutePath())).local.getProperty("dDocName");
		// For this item the update makes revision 2, left checked in, with the content unchanged
		// because no file is passed.
		reply = call(form("IdcService", "UPDATE_DOCUMENT", "dDocName", name, "dDocType", "Document",
				"dDocTitle", "Again", "dSecurityGroup", "Public", "xComments", "new rev"));
		assertEquals(reply.local.toString(), "0", reply.local.getProperty("StatusCode"));
		Properties second = standin.HostConfig.store(server).get(name + "~2");
		assertEquals("new rev", second.getProperty("xComments"));
		assertEquals("0", second.getProperty("dIsCheckedOut"));
		assertEquals("draft", new LWFacade().getContent(name, "UTF-8"));
		// Once another user holds the checkout, the update is refused with a message naming that
		// user.
		call(form("IdcService", "CHECKOUT", "dDocName", name, "dUser", "asmith"));
		assertEquals("This item is locked by asmith and cannot be updated.",
				call(form("IdcService", "UPDATE_DOCUMENT", "dDocName", name)).local.getProperty("StatusMessage"));
	}

	@Test
	public void testPageChecksInTwiceAndSearches() throws Exception {
		// Ten items so that the test page's search has ten results to return.
		for (int i = 0; i < 10; i++) {
			checkInTemplate("item " + i);
		}
		HdaForm reply = call(form("IdcService", "GET_TEST_PAGE"));
		String name = reply.local.getProperty("testPageDoc");
		assertEquals(reply.local.toString(), "0", reply.local.getProperty("StatusCode"));
		// The test page checks its item in twice; the second revision carries the comment "Second
		// revision".
		assertEquals("Second revision", standin.HostConfig.store(server).get(name + "~2").getProperty("xComments"));
		// the search asks for 10 results: every one of them is listed
		assertEquals(10, reply.resultSets.get("TestResults").rows.size());
	}
}
