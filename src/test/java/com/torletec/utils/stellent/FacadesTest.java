/*
 * Runs check-in, search, update, folder and site calls through the LWFacade, LWDocument,
 * LWSSFacade and ucm Facade clients against one ContentServer, started once for the class on a
 * fresh vault. The bean-or-RIDC choice is a static switch on LWFacade, so each loop sets it before
 * building its facades, and the class sets it back to bean mode at the end. All tests share one
 * server and store, so titles, file names and folder paths carry the loop's mode to keep the two
 * passes apart. The last test converts a binder to the RIDC form and back.
 */
package com.torletec.utils.stellent;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import org.w3c.dom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torletec.utils.ECSException;
import com.torletec.utils.stellent.legacy.Transformer;
import com.torletec.utils.ucm.ContentItem;
import com.torletec.utils.ucm.Facade;

import idcbean.data.LWDataBinder;
import idcbean.data.LWResultSet;
import oracle.stellent.ridc.IdcClientManager;
import standin.ContentServer;

/** The client facades against the stand-in content server, in bean (socket:) and RIDC (idc://) mode. */
public class FacadesTest {
	static ContentServer server;
	static File dir = new File("target/facades-test");

	@BeforeClass
	public static void start() throws Exception {
		Properties config = standin.HostConfig.load(dir);
		server = ContentServer.start(config);
		// Sets LWFacade's static server port to this server's binder port before any facade
		// exists; facades built later also pass the port explicitly.
		LWFacade.setServerPort(String.valueOf(server.getBinderPort()));
	}

	@AfterClass
	public static void stop() throws Exception {
		// The mode switch is static and each loop here ends in RIDC mode (false), so it is set
		// back to bean mode before the server stops.
		LWFacade.useIdcServerBean(true);
		server.stop();
	}

	/**
	 * Sets the static mode before constructing, so the returned facade and any LWFacade built
	 * afterwards use that mode until the next call.
	 */
	static LWFacade facade(boolean bean, String user) {
		LWFacade.useIdcServerBean(bean);
		return new LWFacade("127.0.0.1", user, String.valueOf(server.getBinderPort()));
	}

	/**
	 * Creates the directory on first use and overwrites a file of the same name, so two.txt and
	 * j.txt are rewritten on each pass.
	 */
	static File file(String name, String text) throws Exception {
		File f = new File(dir, name);
		dir.mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void lwFacade() throws Exception {
		// Same scenario twice, bean mode (true) then RIDC mode (false); e.g. the first pass checks
		// in onetrue.txt titled "Title true".
		for (boolean bean : new boolean[] {true, false}) {
			LWFacade f = facade(bean, "sysadmin");
			File one = file("one" + bean + ".txt", "first " + bean), two = file("two.txt", "second");
			String name = f.checkInNew(null, null, "Document", "Title " + bean, "sysadmin", "Public", "", one.getPath());
			// The dDocName returned by checkInNew must match exactly one row, the new revision,
			// whose title, original file name and content are then checked.
			LWResultSet rs = f.executeSearch("dDocName <matches> `" + name + "`");
			assertEquals(1, rs.getNumRows());
			assertEquals("Title " + bean, rs.getStringValue("dDocTitle"));
			assertEquals("one" + bean + ".txt", rs.getStringValue("dOriginalName"));
			assertEquals("first " + bean, f.getContent(name, null));
			// Checks out revision 1 by its dID before checking in revision 2 over it; checkin
			// returns the new revision's dID.
			f.checkOut(rs.getStringValue("dID"), name);
			String dID = f.checkin(null, "Document", name, rs.getStringValue("dID"), "2", "T2 " + bean, "sysadmin", "Public", "", two.getPath());
			assertEquals("second", f.getLatestContent(name).toString("UTF-8"));
			// The update binder carries only the revision's dID and the changed field.
			LWDataBinder b = new LWDataBinder();
			b.putLocal("dID", dID);
			b.putLocal("xComments", "updated");
			f.executeUpdate(b);
			// The lower-case pattern finds the title "T2 true", so substring search ignores case;
			// the row found is the second revision with the updated comment.
			rs = f.executeSearch("dDocTitle <substring> `t2 " + bean + "`");
			assertEquals(dID, rs.getStringValue("dID"));
			assertEquals("updated", rs.getStringValue("xComments"));
			// A search with no hits yields an empty result set rather than an error.
			assertEquals(0, f.executeSearch("dDocTitle <substring> `no such title`").getNumRows());

			// The id returned for the path must be the one the folder structure map lists under
			// that same path.
			String folder = f.getFolderId("/A" + bean + "/B");
			assertEquals(folder, f.getFolderStructure().get("/A" + bean + "/B"));
			String inFolder = f.checkInNew(folder, null, "Document", "in folder", "sysadmin", "Public", "", one.getPath());
			// isNameUnique returns the dDocName of the folder's item with that file name, and null
			// when the folder has none.
			assertEquals(inFolder, f.isNameUnique(folder, one.getName()));
			assertNull(f.isNameUnique(folder, "other.txt"));
			// an error answer to GET_FILE, from the server or for a server not reached, is no content
			for (LWFacade g : new LWFacade[] {f, new LWFacade("127.0.0.1", "sysadmin", "1")}) {
				try {
					g.getContent("NO_SUCH_ITEM", null);
					fail();
				} catch (Exception e) {
					// Identity picks the expected text: the reachable facade gets the server's
					// not-found message, the one on port 1 a request error.
					assertTrue(e.getMessage(), e.getMessage().contains(g == f ? "Content item not found" : "Error making server request"));
				}
			}
		}
		// the given author goes with a revision, not the login user; the server's refusal comes back in both modes
		for (boolean bean : new boolean[] {true, false}) {
			LWFacade jdoe = facade(bean, "jdoe");
			String name = jdoe.checkInNew(null, null, "Document", "t", "jdoe", "Public", "", file("j.txt", "j").getPath());
			try {
				// The login user differs from the author given here and the dID is the literal 1;
				// only the refusal message naming that author is checked.
				jdoe.checkin(null, "Document", name, "1", "2", "t", "ann", "Public", "", file("j.txt", "j").getPath());
				fail();
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("for author 'ann'"));
			}
		}
	}

	@Test
	public void lwDocument() throws Exception {
		for (boolean bean : new boolean[] {true, false}) {
			LWFacade f = facade(bean, "sysadmin");
			// A new LWDocument takes its metadata through setters and checkin(File) returns the
			// new dDocName; the two-argument constructor loads an existing item by name.
			LWDocument d = new LWDocument(f);
			d.setTitle("Doc " + bean);
			d.setDocType("Document");
			d.setSecurityGroup("Public");
			String name = d.checkin(file("d.txt", "rev one"));
			LWDocument loaded = new LWDocument(f, name);
			assertEquals("Doc " + bean, loaded.getTitle());
			assertEquals("rev one", loaded.getContent().toString("UTF-8"));
			// checkin with true returns the new revision's dID, and the same object then reports
			// that revision (its id, and dRevisionID 2) without reloading.
			String dID = loaded.checkin(file("d2.txt", "rev two"), true);
			assertEquals(dID, loaded.getId());
			assertEquals("2", loaded.getAttribute("dRevisionID"));
			assertEquals("rev two", loaded.getLatestContent().toString("UTF-8"));
			loaded.setAttribute("xComments", "noted");
			// update writes the changed attribute; a freshly loaded copy shows it.
			loaded.update();
			assertEquals("noted", new LWDocument(f, name).getAttribute("xComments"));
			// Built from host, user and port instead of a facade; its check-in makes revision 3 of
			// the same item.
			LWDocument byHost = new LWDocument("127.0.0.1", "sysadmin", String.valueOf(server.getBinderPort()), name);
			byHost.checkin(file("d3.txt", "rev three"));
			assertEquals("3", byHost.getAttribute("dRevisionID"));
			// After deleteAll, loading the item by name throws ECSException.
			loaded.deleteAll();
			try {
				new LWDocument(f, name);
				fail();
			} catch (ECSException e) {
				// gone
			}
			LWDocument meta = new LWDocument(f);
			meta.setTitle("metadata only");
			// The cast picks the File overload; a null file checks in metadata only, and the title
			// still reads back.
			assertEquals("metadata only", new LWDocument(f, meta.checkin((File) null)).getTitle());
		}
	}

	@Test
	public void lwssFacade() throws Exception {
		for (boolean bean : new boolean[] {true, false}) {
			// LWSSFacade is constructed directly, so the static mode is set here rather than
			// through facade().
			LWFacade.useIdcServerBean(bean);
			LWSSFacade ss = new LWSSFacade("127.0.0.1", "sysadmin", String.valueOf(server.getBinderPort()));
			// The item is named SS_PROJECT_ plus the site id, which is how getSiteMap finds it
			// below; its XML has one Home section with nodeId 2.
			ss.checkInNew(null, "SS_PROJECT_s" + bean, "Project", "site", "sysadmin", "Public", "",
					file("site.xml", "<site nodeId=\"1\"><section nodeId=\"2\" label=\"Home\"/></site>").getPath());
			assertEquals("site", ss.getSiteMap("s" + bean).getDocumentElement().getNodeName());
			// Adds News under node 2 (Home); the returned id is what the label path /Home/News
			// maps to, and the url property shows on the second section element of the site file.
			String id = ss.addNode("s" + bean, "2", "News");
			ss.setNodeProperty("s" + bean, id, "url", "news.htm");
			assertEquals(id, ss.getSiteStructure("s" + bean).get("/Home/News"));
			assertEquals("news.htm", ((Element) ss.getSiteFile("s" + bean).getElementsByTagName("section").item(1)).getAttribute("url"));
		}
	}

	@Test
	public void ucmFacade() throws Exception {
		// The ucm Facade has no mode switch, so this runs once; it repeats the LWDocument flow and
		// also checks out before the second check-in.
		Facade f = new Facade("127.0.0.1", "sysadmin", String.valueOf(server.getBinderPort()));
		ContentItem item = new ContentItem(f);
		item.setTitle("ucm item");
		item.setDocType("Document");
		String name = item.checkin(file("u.txt", "ucm one"));
		ContentItem loaded = new ContentItem(f, name);
		assertEquals("ucm item", loaded.getTitle());
		assertEquals("ucm one", loaded.getContent().toString("UTF-8"));
		loaded.checkout();
		String dID = loaded.checkin(file("u2.txt", "ucm two"), true);
		assertEquals(dID, loaded.getId());
		assertEquals("ucm two", f.getLatestContent(name).toString("UTF-8"));
		loaded.setAttribute("xComments", "ucm note");
		loaded.update();
		assertEquals("ucm note", new ContentItem(f, name).getAttribute("xComments"));
		ContentItem byHost = new ContentItem("127.0.0.1", "sysadmin", String.valueOf(server.getBinderPort()), name);
		byHost.checkin(file("u3.txt", "ucm three"));
		assertEquals("3", byHost.getAttribute("dRevisionID"));
		// Same error contract as LWFacade: the server's not-found message, or a request error from
		// port 1.
		for (Facade g : new Facade[] {f, new Facade("127.0.0.1", "sysadmin", "1")}) {
			try {
				g.getContent("NO_SUCH_ITEM", null);
				fail();
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains(g == f ? "Content item not found" : "Error making server request"));
			}
		}
		// Searches return a row list; a name with no item gives an empty list, as does the deleted
		// item's name at the end.
		assertEquals(0, f.executeSearch("dDocName <matches> `NO_SUCH`").getRows().size());
		String folder = f.getFolderId("/U/V");
		assertEquals(folder, f.getFolderStructure().get("/U/V"));
		loaded.deleteAll();
		assertEquals(0, f.executeSearch("dDocName <matches> `" + name + "`").getRows().size());
	}

	@Test
	public void transformerKeepsEveryRow() throws Exception {
		LWDataBinder lw = new LWDataBinder();
		// An HDA body with empty LocalData and a result set RS of one column a holding two rows, 1
		// and 2.
		lw.receive(new BufferedReader(new StringReader("@Properties LocalData\n@end\n@ResultSet RS\n1\na\n1\n2\n@end\n")));
		LWResultSet back = Transformer.convertToLWBinder(Transformer.convertToRIDCBinder(new IdcClientManager().createClient("idc://"), lw)).getResultSet("RS");
		assertEquals(2, back.getNumRows());
		// After next the cursor is on the second row, so both rows survived the round trip.
		back.next();
		assertEquals("2", back.getStringValue("a"));
	}
}
