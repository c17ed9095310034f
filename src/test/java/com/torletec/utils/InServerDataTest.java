/*
 * Starts a content server with a pool ECSPOOL and tests against its SystemDatabase provider. The
 * tests cover FWFacade queries, SQL, sequences and transactions, JdbcUtils.copy on a separate H2
 * connection, and memory caches built directly or through StartCacheManager. They also cover
 * aliases, Castor-mapped objects checked in as XML, and the static helpers for validation, service
 * calls, dates, logging, zipping, tag filling and files. Items and tables stay in the shared
 * database for the rest of the class, so each test uses its own names (DATA1, CACHED1, UTIL1,
 * ECS_PARTS, ECS_TRAN, ECS_STOCK and so on).
 */
package com.torletec.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.exolab.castor.mapping.Mapping;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torletec.utils.cache.CacheManager;
import com.torletec.utils.cache.MemoryCache;
import com.torletec.utils.cache.StartCacheManager;
import com.torletec.utils.cache.push.Aliases;
import com.torletec.utils.stellent.DataResultSetUtils;
import com.torletec.utils.stellent.DateFormatter;
import com.torletec.utils.stellent.ServiceUtils;
import com.torletec.utils.stellent.embedded.FWDocument;
import com.torletec.utils.stellent.embedded.FWFacade;
import com.torletec.utils.stellent.embedded.JdbcUtils;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.shared.UserData;
import standin.ContentServer;

/**
 * Data access, caches and utilities inside the stand-in content server, on its
 * system database (SystemDatabase provider, H2 in Oracle mode).
 */
public class InServerDataTest {
	static ContentServer server;
	/**
	 * The same directory is used by every run; checkin overwrites the files it writes there.
	 */
	static File dir = new File("target/data-test");

	@BeforeClass
	public static void start() throws Exception {
		Properties config = standin.HostConfig.load(dir);
		// Min and initial limits of 0; poolFacadeSetsUpItsPool expects its first query to fail
		// while connecting.
		config.setProperty("ECS_CONN_POOL_LIST", "ECSPOOL");
		config.setProperty("ECS_CONN_POOL_STRING_ECSPOOL", "jdbc:oracle:thin:@127.0.0.1:9/none");
		config.setProperty("ECS_CONN_POOL_USER_ECSPOOL", "ecs");
		config.setProperty("ECS_CONN_POOL_PWD_ECSPOOL", "ecs");
		config.setProperty("ECS_CONN_POOL_MIN_LIMIT_ECSPOOL", "0");
		config.setProperty("ECS_CONN_POOL_MAX_LIMIT_ECSPOOL", "2");
		config.setProperty("ECS_CONN_POOL_INITIAL_LIMIT_ECSPOOL", "0");
		server = ContentServer.start(config);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Checks in a new item, or a new revision of an existing one, as the host's CHECKIN services do. */
	static DataBinder checkin(String service, String docName, String title, String content) throws Exception {
		dir.mkdirs();
		// The content goes to <docName>.xml in dir, passed by name and absolute path as
		// primaryFile.
		File f = new File(dir, docName + ".xml");
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		DataBinder b = new DataBinder();
		b.putLocal("dDocName", docName);
		b.putLocal("dDocTitle", title);
		b.putLocal("primaryFile", f.getName());
		b.putLocal("primaryFile:path", f.getAbsolutePath());
		UserData user = new UserData();
		user.setName("sysadmin");
		// Run as sysadmin; the binder is returned holding whatever the service left in it.
		ContentServer.execute(service, b, user, false);
		return b;
	}

	@Test
	public void facadeRunsNamedQueriesSqlAndSequencesOnTheSystemDatabase() throws Exception {
		checkin("CHECKIN_NEW", "DATA1", "First data", "<a/>");
		FWFacade f = new FWFacade("SystemDatabase");
		// FWDocument reads the item by dDocName from the server's workspace.
		assertEquals("First data", new FWDocument("DATA1", ContentServer.getWorkspace()).getAttribute("dDocTitle"));
		DataBinder q = new DataBinder();
		q.putLocal("dDocName", "DATA1");
		// The named query takes dDocName from the binder's locals.
		assertEquals(1, f.createResultSet("QitemDocInfoDocname", q).getNumRows());

		f.executeSQL("CREATE TABLE ECS_PARTS (NAME VARCHAR(20), QTY NUMBER(5))");
		// executeSQL returns the affected row count: 1 for one inserted row.
		assertEquals(1, f.executeSQL("INSERT INTO ECS_PARTS VALUES ('bolt', 4)"));
		assertTrue(f.tableExists("ECS_PARTS"));
		assertFalse(f.tableExists("ECS_NONE"));
		DataResultSet rs = f.createResultSetSQL("SELECT NAME, QTY FROM ECS_PARTS");
		// Columns are read by index on the first row, and the number comes back as the string "4".
		assertEquals("bolt", rs.getStringValue(0));
		assertEquals("4", rs.getStringValue(1));

		f.createSequence("ECS_COUNTER", 0);
		assertTrue(f.sequenceExists("ECS_COUNTER"));
		// Each NEXTVAL select moves the sequence on: 1, then 2.
		assertEquals("1", f.createResultSetSQL("SELECT ECS_COUNTER.NEXTVAL FROM DUAL").getStringValue(0));
		assertEquals("2", f.createResultSetSQL("SELECT ECS_COUNTER.NEXTVAL FROM DUAL").getStringValue(0));
		// Returns true when dropped, after which the sequence no longer exists.
		assertTrue(f.dropSequence("ECS_COUNTER"));
		assertFalse(f.sequenceExists("ECS_COUNTER"));
	}

	/** No Oracle server runs here: the pool is made and the query reaches the driver's network side. */
	@Test
	public void poolFacadeSetsUpItsPool() throws Exception {
		FWFacade f = new FWFacade(ContentServer.getWorkspace(), "ECSPOOL");
		try {
			f.createResultSetSQL("SELECT 1 FROM DUAL");
			fail();
		} catch (intradoc.data.DataException e) {
			// The driver's failure comes back wrapped in a DataException, with the driver message
			// on its cause.
			assertTrue(e.getCause().getMessage().contains("could not establish the connection"));
		}
	}

	@Test
	public void rolledBackTransactionLeavesNoRowsAndCommittedOneDoes() throws Exception {
		FWFacade f = new FWFacade("SystemDatabase");
		f.executeSQL("CREATE TABLE ECS_TRAN (ID NUMBER(5))");
		f.beginTransaction();
		f.executeSQL("INSERT INTO ECS_TRAN VALUES (1)");
		f.rollbackTransaction();
		// The rolled-back insert leaves no row; the committed one leaves exactly one.
		assertEquals(0, f.createResultSetSQL("SELECT * FROM ECS_TRAN").getNumRows());
		f.beginTransaction();
		f.executeSQL("INSERT INTO ECS_TRAN VALUES (2)");
		f.commitTransaction();
		assertEquals(1, f.createResultSetSQL("SELECT * FROM ECS_TRAN").getNumRows());
		assertFalse(f.isInTransaction());
	}

	/** A begin that fails on the database leaves the provider's queue to the next transaction. */
	@Test(timeout = 5000)
	public void failedBeginDoesNotHoldBackTheNextTransaction() throws Exception {
		// A one-element array so the anonymous workspace can clear the flag after its first
		// failure.
		final boolean[] failNext = { true };
		// Registers provider FailingBegin, whose workspace throws from beginTran once and then
		// behaves normally.
		intradoc.provider.Providers.addProvider("FailingBegin", new intradoc.provider.Provider("FailingBegin", "database", new standin.DatabaseWorkspace("failbegin", new Properties()) {
			public void beginTran() throws intradoc.data.DataException {
				if (failNext[0]) {
					failNext[0] = false;
					throw new intradoc.data.DataException("begin failed");
				}
				super.beginTran();
			}
		}));
		try {
			new FWFacade("FailingBegin").beginTransaction();
			fail();
		} catch (intradoc.data.DataException e) {
			assertEquals("begin failed", e.getMessage());
		}
		// A new facade on the same provider must begin and commit; the 5000 ms timeout turns a
		// blocked begin into a failure instead of a hang.
		FWFacade f = new FWFacade("FailingBegin");
		f.beginTransaction();
		f.commitTransaction();
	}

	/** An error while the rows are read reaches the caller instead of a shorter result. */
	@Test
	public void copyPassesOnAnErrorWhileReadingRows() throws Exception {
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:copy;LAZY_QUERY_EXECUTION=TRUE", "sa", "");
		// With lazy execution H2 computes rows as they are fetched, so the error surfaces inside
		// copy: X=1 gives 10/(2-1)=10, and X=2 divides by zero before the third row.
		java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT 10 / (2 - X) FROM SYSTEM_RANGE(1, 3)");
		try {
			JdbcUtils.copy(rs); // the second row divides by zero
			fail();
		} catch (java.sql.SQLException e) {
			assertTrue(e.getMessage().contains("Division by zero"));
		}
		c.close();
	}

	@Test
	public void dynamicCacheRefreshesAfterANewerCheckInStaticCacheKeepsItsCopy() throws Exception {
		checkin("CHECKIN_NEW", "CACHED1", "Cached", "one");
		// Both caches are keyed by dDocName and return an object whose toString is the item's
		// content.
		MemoryCache dynamic = CacheManager.getHandle().getCache(CacheManager.DYNAMIC_OBJ);
		MemoryCache fixed = CacheManager.getHandle().getCache(CacheManager.STATIC_OBJ);
		Object first = dynamic.get("CACHED1");
		assertEquals("one", first.toString());
		// The second get returns the same instance, not a fresh read.
		assertSame(first, dynamic.get("CACHED1"));
		assertEquals("one", fixed.get("CACHED1").toString());
		// Without the pause both check-ins could carry the same release second, and the newer one
		// would not look newer.
		Thread.sleep(1100); // release dates count whole seconds
		// CHECKIN_SEL adds a revision with content "two": the dynamic cache reloads it while the
		// static cache keeps "one".
		checkin("CHECKIN_SEL", "CACHED1", "Cached", "two");
		assertEquals("two", dynamic.get("CACHED1").toString());
		assertEquals("one", fixed.get("CACHED1").toString());
		assertTrue(dynamic.dump().contains("CACHED1"));
	}

	/** A custom cache filled from the system database by its query (none: left empty). */
	static class StockCache extends MemoryCache {
		String sql;

		StockCache() {
			super("ecs_stock");
		}

		protected void populateCache() throws Exception {
			// A null query yields an empty result set, so the rebuild leaves the cache empty.
			DataResultSet rs = sql == null ? new DataResultSet() : new FWFacade("SystemDatabase").createResultSetSQL(sql);
			for (boolean row = rs.first(); row; row = rs.next()) put(rs.getStringValue(0), rs.getStringValue(1));
		}

		protected Object retrieveToCache(Object key) {
			return null;
		}

		protected boolean isStale(Object key, Date insertTime) {
			return false;
		}
	}

	@Test
	public void customCacheBuiltAtStartUpRebuildsOnItsTimerAndAFailedBuildFailsStartUp() throws Exception {
		FWFacade f = new FWFacade("SystemDatabase");
		f.executeSQL("CREATE TABLE ECS_STOCK (NAME VARCHAR(20), QTY NUMBER(5))");
		f.executeSQL("INSERT INTO ECS_STOCK VALUES ('nut', 9)");
		StockCache stock = new StockCache();
		stock.sql = "SELECT NAME, QTY FROM ECS_STOCK";
		// Registered under ecs_stock, the name used in the constructor and in
		// Cache.getCustomCacheValue.
		CacheManager.getHandle().addCustomCache("ecs_stock", stock);
		try {
			// Running StartCacheManager's filter builds the registered caches as host start-up
			// does.
			new StartCacheManager().doFilter(ContentServer.getWorkspace(), new DataBinder(), null); // as at host start-up
			assertEquals("9", Cache.getCustomCacheValue("nut", "ecs_stock"));
			f.executeSQL("UPDATE ECS_STOCK SET QTY = 7");
			// The table now holds 7, but the timeout has not run out, so the next get still
			// returns 9; after 1.1 s the rebuild reads 7.
			stock.setCacheTimeout(1);
			assertEquals("9", stock.get("nut"));
			Thread.sleep(1100);
			assertEquals("7", stock.get("nut"));
			assertTrue(stock.dump().contains("nut"));
			// With the table gone the rebuild fails, and the start-up filter throws a
			// ServiceException naming the table.
			f.executeSQL("DROP TABLE ECS_STOCK");
			try {
				new StartCacheManager().doFilter(ContentServer.getWorkspace(), new DataBinder(), null);
				fail();
			} catch (ServiceException e) {
				assertTrue(e.getMessage().contains("ECS_STOCK"));
			}
		} finally {
			// The cache stays registered, so a null query makes later rebuilds produce an empty
			// cache instead of failing on the dropped table.
			stock.sql = null;
			stock.setCacheTimeout(0);
		}
	}

	@Test
	public void aliasesMapUsersBothWays() throws Exception {
		FWFacade f = new FWFacade("SystemDatabase");
		// Rows are (alias, user); loadAliases reads them, and both lookups return lists in
		// insertion order.
		f.executeSQL("INSERT INTO AliasUserMap VALUES ('editors', 'jdoe')");
		f.executeSQL("INSERT INTO AliasUserMap VALUES ('editors', 'asmith')");
		f.executeSQL("INSERT INTO AliasUserMap VALUES ('admins', 'jdoe')");
		server.loadAliases();
		assertEquals(java.util.Arrays.asList("editors", "admins"), Aliases.getAliases("jdoe"));
		assertEquals(java.util.Arrays.asList("jdoe", "asmith"), Aliases.getUsers("editors"));
		// An unknown alias gives an empty list, not null.
		assertTrue(Aliases.getUsers("nobody").isEmpty());
	}

	/** A Castor-mapped object kept as an XML content item. */
	public static class Part {
		String name;
		int qty;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getQty() { return qty; }
		public void setQty(int qty) { this.qty = qty; }
	}

	@Test
	public void castorMappedObjectRoundTripsThroughCheckInAndTheXmlCache() throws Exception {
		File file = new File(dir, "part-mapping.xml");
		// The mapping writes root element part, name as an attribute and qty as a child element.
		Files.write(file.toPath(), ("<mapping><class name='" + Part.class.getName() + "'><map-to xml='part'/>"
				+ "<field name='name' type='string'><bind-xml name='name' node='attribute'/></field>"
				+ "<field name='qty' type='integer'><bind-xml name='qty' node='element'/></field></class></mapping>").getBytes("UTF-8"));
		Mapping mapping = new Mapping();
		mapping.loadMapping(file.toURI().toURL());
		Part part = new Part();
		part.setName("washer");
		part.setQty(12);
		// Marshals the object and checks it in as item PART1.
		CastorXMLUtils.marshal(part, "PART1", mapping, false);
		CacheManager.getHandle().addDynamicXMLObjectCache("ecs_parts", mapping);
		// The XML cache key is the dDocName, a space, then the class name; the cached value is the
		// object read back from the item.
		Part back = (Part) Cache.getCustomCacheValue("PART1 " + Part.class.getName(), "ecs_parts");
		assertEquals("washer", back.getName());
		assertEquals(12, back.getQty());
	}

	@Test
	public void utilitiesRunOnTheHostsSettingsServicesAndData() throws Exception {
		assertTrue(FieldValidation.validateEmailAddress("jane.doe@example.com"));
		// An address whose domain has no dot is refused.
		assertFalse(FieldValidation.validateEmailAddress("jane.doe@example"));
		try {
			// Regex name NONE is looked up as setting ECS_BASEUTILS_REGEX_NONE; there is no such
			// setting, so the exception names it.
			FieldValidation.validateField("x", "NONE");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("ECS_BASEUTILS_REGEX_NONE"));
		}

		checkin("CHECKIN_NEW", "UTIL1", "Util", "u");
		DataBinder q = new DataBinder();
		q.putLocal("IdcService", "DOC_INFO_BY_NAME");
		q.putLocal("dDocName", "UTIL1");
		// callService runs DOC_INFO_BY_NAME inside the server and returns the reply binder.
		DataResultSet info = (DataResultSet) ServiceUtils.callService(q).getResultSet("DOC_INFO");
		assertEquals("Util", DataResultSetUtils.getResultSetStringValue(info, "dDocTitle"));
		assertEquals(Integer.valueOf(1), DataResultSetUtils.getResultSetIntegerValue(info, "dRevisionID"));
		q.putLocal("IdcService", "NO_SUCH_SERVICE");
		try {
			// An unknown service fails with a message naming it.
			ServiceUtils.callService(q);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("NO_SUCH_SERVICE"));
		}

		// Day/month/year with an unpadded hour: 2024-03-05 07:08:09 becomes "05/03/2024 7:08:09";
		// startsWith allows any trailing part.
		assertTrue(DateFormatter.getTimeStamp(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 07:08:09")).startsWith("05/03/2024 7:08:09"));

		// The thread id appears in this log line next to the class name, and is removed so later
		// lines on this thread do not carry it.
		Log.setThreadId("T-4711");
		Log.info("utilities marker");
		Log.removeThreadId();
		String log = new String(Files.readAllBytes(new File("target/ecs-server.log").toPath()), "UTF-8");
		assertTrue(log, log.matches("(?s).*InServerDataTest .*T-4711.*utilities marker.*"));

		File src = new File(dir, "zipme");
		src.mkdirs();
		Files.write(new File(src, "a.txt").toPath(), "part <<NAME>>".getBytes("UTF-8"));
		// Zipper.create zips the directory into z.zip and returns a path, opened here as the
		// archive.
		java.util.zip.ZipFile zip = new java.util.zip.ZipFile(Zipper.create(src.getPath(), new File(dir, "z.zip").getPath()));
		java.util.Hashtable<String, String> tags = new java.util.Hashtable<String, String>();
		tags.put("NAME", "washer");
		// <<NAME>> is 8 bytes, so "washer" (6) is padded with 2 spaces.
		assertEquals("part washer  ", new String(StringUtils.insertStringsInOutputStream(FileUtils.readFileToBytes(new File(src, "a.txt")), tags), "UTF-8"));
		// The entry name may carry a folder prefix, so only its ending is checked.
		assertTrue(zip.entries().nextElement().getName().endsWith("a.txt"));
		zip.close();
	}

	@Test
	public void fileUtilsKeepTheFileReportFailuresAndNameADownloadWithoutExtension() throws Exception {
		dir.mkdirs();
		File kept = new File(dir, "kept.txt");
		Files.write(kept.toPath(), "k".getBytes("UTF-8"));
		assertEquals("kept.txt", FileUtils.getFileName(kept.getPath()));
		assertTrue(kept.exists());
		// Equal descriptor counts before and after show that readFileToString closes the file.
		int open = ComponentServicesTest.handles(kept);
		assertEquals("k", FileUtils.readFileToString(kept));
		assertEquals(open, ComponentServicesTest.handles(kept));
		// A bare file name with no parent folder must not throw.
		FileUtils.makeDirs("bare.txt");
		try {
			// A missing file and a missing parent folder each raise IOException.
			FileUtils.readFileToString(new File(dir, "missing.txt"));
			fail();
		} catch (java.io.IOException e) {
		}
		try {
			FileUtils.storeProperties(new Properties(), new File(dir, "no/such/x.properties").getPath());
			fail();
		} catch (java.io.IOException e) {
		}
		Properties defaults = new Properties();
		defaults.setProperty("colour", "red");
		// The combined result still sees the defaults of the second argument: "colour" is set only
		// there.
		assertEquals("red", FileUtils.combineProperties(new Properties(), new Properties(defaults)).getProperty("colour"));
		zalderex.testutil.RecordingServer web = new zalderex.testutil.RecordingServer();
		// Every request is answered with status 200 and body "report".
		web.responder = (r, ex) -> new Object[] { 200, "report" };
		try {
			String target = dir.getPath() + File.separator;
			// The download is named by the last argument, "rep", with no extension, not by the
			// URL's last segment.
			assertEquals(target + "rep", FileUtils.downloadFromHttpToDir(web.url("/docs/report"), target, "rep"));
			assertEquals("report", FileUtils.readFileToString(new File(dir, "rep")));
		} finally {
			web.stop();
		}
	}

	@Test
	public void adjacentTagsAreBothReplacedAndACrOnARegionsLastByteStaysInIt() throws Exception {
		java.util.Hashtable<String, String> tags = new java.util.Hashtable<String, String>();
		tags.put("A", "x");
		tags.put("B", "abcd\r\nz");
		java.io.ByteArrayOutputStream in = new java.io.ByteArrayOutputStream();
		in.write("<<A>><<A>><<B>>.".getBytes("UTF-8"));
		// <<A>> is 5 bytes, so each adjacent copy becomes "x" plus 4 spaces; <<B>> keeps only the
		// first 5 bytes "abcd\r" of its value, dropping "\nz".
		assertEquals("x    x    abcd\r.", new String(StringUtils.insertStringsInOutputStream(in, tags), "UTF-8"));
	}

	@Test
	public void getOnAnotherThreadDuringARebuildFetchesTheMissingObject() throws Exception {
		// building signals that populateCache has started; done holds the rebuild there until the
		// test's get has finished.
		java.util.concurrent.CountDownLatch building = new java.util.concurrent.CountDownLatch(1);
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		MemoryCache cache = new MemoryCache("ecs_slow") {
			protected void populateCache() throws Exception {
				building.countDown();
				done.await();
			}

			protected Object retrieveToCache(Object key) {
				return "fetched " + key;
			}

			protected boolean isStale(Object key, Date insertTime) {
				return false;
			}
		};
		Thread rebuild = new Thread(() -> {
			try {
				// Any exception from the rebuild is dropped, since only the concurrent get is
				// under test.
				cache.initialise();
			} catch (Exception e) {
			}
		});
		rebuild.start();
		// Waits until the rebuild is inside populateCache before calling get.
		building.await();
		try {
			// get does not wait for the rebuild: it fetches the missing key through
			// retrieveToCache.
			assertEquals("fetched nut", cache.get("nut"));
		} finally {
			// Releases the rebuild and joins it, so the thread does not outlive the test.
			done.countDown();
			rebuild.join();
		}
	}

	@Test
	public void castorObjectThatFailsToMarshalThrowsAndIsNotCheckedIn() throws Exception {
		File file = new File(dir, "part-size-mapping.xml");
		// The mapping names a field size that Part lacks, so marshal throws MappingException
		// before any check-in, and no PART2 revision exists.
		Files.write(file.toPath(), ("<mapping><class name='" + Part.class.getName() + "'><map-to xml='part'/>"
				+ "<field name='size' type='string'><bind-xml name='size' node='attribute'/></field></class></mapping>").getBytes("UTF-8"));
		Mapping mapping = new Mapping();
		mapping.loadMapping(file.toURI().toURL());
		try {
			CastorXMLUtils.marshal(new Part(), "PART2", mapping, false); // Part has no size
			fail();
		} catch (org.exolab.castor.mapping.MappingException e) {
		}
		assertNull(standin.HostConfig.store(server).get("PART2~1"));
	}
}
