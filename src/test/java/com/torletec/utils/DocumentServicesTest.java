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

/** S5, S6: services of the component that call back into the same stand-in host through LWFacade/ServiceUtils. */
public class DocumentServicesTest {
	static ContentServer server;
	static File dir = new File("target/docs-test-" + System.nanoTime());

	@BeforeClass
	public static void start() throws Exception {
		Properties config = standin.HostConfig.load();
		config.setProperty("VaultDir", new File(dir, "vault").getPath());
		server = ContentServer.start(config);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static HdaForm call(HdaForm form) throws Exception {
		return standin.HostConfig.exchange(form, server.getBinderPort());
	}

	static HdaForm form(String... pairs) {
		HdaForm form = new HdaForm();
		for (int i = 0; i < pairs.length; i += 2) {
			form.local.setProperty(pairs[i], pairs[i + 1]);
		}
		return form;
	}

	static String checkInTemplate(String text) throws Exception {
		dir.mkdirs();
		File f = new File(dir, "template.txt");
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return new LWFacade().checkInNew(null, null, "Document", "Template", "sysadmin", "Public", "", f.getPath());
	}

	@Test
	public void generateDocumentFromATemplate() throws Exception {
		String template = checkInTemplate("Dear <<name      >>, ref <<ref>>.");
		HdaForm reply = call(form("IdcService", "GENERATE_DOCUMENT", "templateId", template, "dDocTitle", "Letter",
				"dDocType", "Document", "dSecurityGroup", "Public", "metadataFields", "xComments",
				"xComments", "generated", "metadataInContent", "name", "name", "Smith"));
		String name = reply.local.getProperty("newDocumentId");
		assertNotNull(reply.local.toString(), name);
		assertEquals("txt", reply.local.getProperty("newDocumentExtension"));
		Properties meta = standin.HostConfig.store(server).get(name + "~1");
		assertEquals("Letter", meta.getProperty("dDocTitle"));
		assertEquals("generated", meta.getProperty("xComments"));
		// each region keeps its length; an unlisted tag is blanked
		assertEquals("Dear Smith         , ref        .", new LWFacade().getContent(name, "UTF-8"));
		// a dDocName that exists gets a new revision
		reply = call(form("IdcService", "GENERATE_DOCUMENT", "templateId", template, "dDocTitle", "Letter 2",
				"dDocType", "Document", "dSecurityGroup", "Public", "metadataFields", "dDocName", "dDocName", name));
		// a revision's check-in gives its dID
		assertEquals(standin.HostConfig.store(server).get(name + "~2").getProperty("dID"), reply.local.getProperty("newDocumentId"));
		assertEquals("Letter 2", standin.HostConfig.store(server).get(name + "~2").getProperty("dDocTitle"));
		reply = call(form("IdcService", "GENERATE_DOCUMENT", "templateId", "NOSUCH", "dDocTitle", "t",
				"dDocType", "Document", "dSecurityGroup", "Public"));
		assertEquals("-1", reply.local.getProperty("StatusCode"));
		assertTrue(reply.local.getProperty("StatusMessage"), reply.local.getProperty("StatusMessage").contains("NOSUCH"));
	}

	static HdaForm update(String dID, String relState, String path, String... pairs) {
		HdaForm form = form(pairs);
		form.local.setProperty("IdcService", "UPDATE_DOCUMENT");
		HdaForm.Table rel = new HdaForm.Table();
		rel.fields.addAll(java.util.Arrays.asList("dID", "dReleaseState", "dRevLabel", "dIsCheckedOut", "dCheckoutUser", "path"));
		rel.rows.add(java.util.Arrays.asList(dID, relState, "1", "0", "", path));
		form.resultSets.put("relState", rel);
		return form;
	}

	@Test
	public void updateDocumentByReleaseState() throws Exception {
		String name = checkInTemplate("content");
		Properties first = standin.HostConfig.store(server).get(name + "~1");
		HdaForm reply = call(update(first.getProperty("dID"), "Y", "", "dID", first.getProperty("dID"), "dDocName", name, "xComments", "in place"));
		assertEquals(reply.local.toString(), "0", reply.local.getProperty("StatusCode"));
		assertEquals("in place", first.getProperty("xComments"));
		assertNull(standin.HostConfig.store(server).get(name + "~2"));
		File copy = new File(dir, "copy.txt");
		reply = call(update(first.getProperty("dID"), "N", copy.getPath(), "dDocName", name, "dDocType", "Document",
				"dDocTitle", "Again", "dSecurityGroup", "Public", "xComments", "new rev"));
		assertEquals(reply.local.toString(), "0", reply.local.getProperty("StatusCode"));
		Properties second = standin.HostConfig.store(server).get(name + "~2");
		assertEquals("new rev", second.getProperty("xComments"));
		assertEquals("1", first.getProperty("dIsCheckedOut"));
		assertEquals("content", new LWFacade().getContent(name, "UTF-8"));
	}

	@Test
	public void testPageChecksInTwiceAndSearches() throws Exception {
		HdaForm reply = call(form("IdcService", "GET_TEST_PAGE"));
		String name = reply.local.getProperty("testPageDoc");
		assertEquals(reply.local.toString(), "0", reply.local.getProperty("StatusCode"));
		assertEquals("Second revision", standin.HostConfig.store(server).get(name + "~2").getProperty("xComments"));
		assertTrue(reply.resultSets.get("TestResults").rows.toString().contains("[" + name + ", ecs base utils test page]"));
	}
}
