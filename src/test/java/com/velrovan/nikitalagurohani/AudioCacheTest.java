/*
 * Exercises AudioCacheService's download, cancel, delete, save and load jobs, driven through its
 * action intents. Each test starts the service, takes the worker intent it starts (FileDownloader,
 * AudioCacheSaver or AudioCacheLoader) and usually runs that worker by hand. It then reads the
 * broadcasts the shadow application recorded, plus the service's status and cached-file queries.
 * Downloads go to an HttpServer on a free loopback port with three contexts: a small audio body,
 * an HTML page, and a slow body that stalls halfway until release is counted down. Every action,
 * broadcast and extra name is built from the prefix P.
 */
package com.velrovan.nikitalagurohani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velrovan.nikitalagurohani.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache service's jobs, driven through its intents, with downloads from a server on the
 * loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Every name is formed as P plus a suffix, for example P + "AudioCache.action.DOWNLOAD" or P +
	 * "extra.FROM_URI".
	 */
	private static final String P = "com.velrovan.nikitalagurohani.";
	/**
	 * The body served as audio; its only job is to round-trip byte for byte into the cache file.
	 */
	private static final byte[] AUDIO = "ID3 not really an mp3 but bytes all the same".getBytes();

	/**
	 * Gets the Accept header of each request answered through reply, so its size counts the
	 * downloads that reached the song or page contexts; the slow context does not add to it.
	 */
	private final List<String> accepts = new ArrayList<>();
	/**
	 * Holds the slow response after its first 4000 bytes until a test or tearDown counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private Application app;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system choose a free port, which is read back for base; a backlog of 0
		// takes the server's default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", AUDIO));
		server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=UTF-8", "<html></html>".getBytes()));
		// A length of 0 in sendResponseHeaders means a chunked body. The first 4000 bytes are
		// flushed so the downloader sees data and reaches DOWNLOADING, and the handler then waits
		// up to 10 seconds for release before sending the rest.
		server.createContext("/slow.mp3", ex -> {
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			out.write(new byte[4000]);
			out.flush();
			try
			{
				release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag that catching InterruptedException cleared.
				Thread.currentThread().interrupt();
			}
			out.write(new byte[4000]);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown()
	{
		// Counts down before stopping the server, so a stalled slow handler wakes and finishes
		// instead of holding its thread for the full 10 seconds.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Records the Accept header, then sends a 200 with a fixed Content-Length and the given type;
	 * closing the exchange ends the response.
	 */
	private void reply(HttpExchange ex, String type, byte[] body) throws IOException
	{
		accepts.add(ex.getRequestHeaders().getFirst("Accept"));
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private Intent action(String name)
	{
		// The explicit component makes this a start request for AudioCacheService; the data URI is
		// null, and the job is chosen by the action string alone.
		return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
	}

	private Intent download(String uri, boolean autoplay)
	{
		return action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", autoplay);
	}

	private Intent nextStarted()
	{
		return shadowOf(app).getNextStartedService();
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers a started intent, copied through a Parcel as the system does, to its service. */
	private void run(Intent started)
	{
		// Writing and then reading the intent through a Parcel hands the worker a fresh Intent
		// with unmarshalled extras, not the object the service built.
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Sets the class loader used to unmarshal the extras, so any of the app's own classes
		// among them can be resolved.
		intent.setExtrasClassLoader(getClass().getClassLoader());
		String name = intent.getComponent().getClassName();
		// Picks the worker by its component class name, and any other target goes to
		// AudioCacheLoader. onHandleIntent runs synchronously on the test thread, so the job has
		// finished when it returns.
		if (name.equals(FileDownloader.class.getName()))
			Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
		else if (name.equals(AudioCacheSaver.class.getName()))
			Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
		else
			Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
		// Runs the tasks the worker posted to the main looper, such as status updates, before the
		// test asserts.
		idle();
	}

	private List<Intent> sent(String action)
	{
		List<Intent> found = new ArrayList<>();
		// Broadcasts build up over the whole test, so this keeps only those with the wanted
		// action, in the order they were sent.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ((P + action).equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	private Intent last(String action)
	{
		List<Intent> found = sent(action);
		// Fails with the action's name when no matching broadcast was sent, instead of failing
		// with an index error.
		assertFalse("no " + action, found.isEmpty());
		return found.get(found.size() - 1);
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls at most 500 times, sleeping 20 ms each round, for about 10 seconds in all. The
		// main looper is idled each round so that tasks posted from background threads run. The
		// final assert fails if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadFetchesAudioIntoCacheThenAnswersAlreadyInCache() throws IOException
	{
		List<CacheState> heard = new ArrayList<>();
		// Goes through the binder's serviceReference as a bound client would, so the listener is
		// set on the instance the intents reach.
		AudioCacheService bound = (AudioCacheService)((ServiceBinder<?>)cache.onBind(new Intent())).serviceReference.get();
		bound.setListener((uri, state) -> heard.add(state));
		String uri = base + "/song.mp3";

		// DOWNLOAD marks the uri QUEUED at once and starts a FileDownloader, which nextStarted
		// then hands to run.
		cache.onStartCommand(download(uri, true), 0, 1);
		assertEquals(CacheState.QUEUED, cache.getStatus(uri));
		run(nextStarted());

		Intent done = last("AudioCache.broadcast.DOWNLOADED");
		String path = cache.getFilePath(uri);
		assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
		assertTrue(path.startsWith(cache.getCacheDirectory() + File.separator));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(Arrays.asList("audio/*"), accepts);
		assertTrue(cache.isCached(uri));
		// The listener and the STATUS_CHANGE broadcasts must report the same three states in the
		// same order.
		assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), heard);
		List<String> broadcast = new ArrayList<>();
		for (Intent status : sent("AudioCache.broadcast.STATUS_CHANGE"))
			broadcast.add(status.getStringExtra(P + "extra.STATUS"));
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), broadcast);

		// A DOWNLOAD for a cached uri starts no worker and answers with ALREADY_IN_CACHE. Because
		// accepts still holds one entry, the server was not contacted again.
		cache.onStartCommand(download(uri, false), 0, 2);
		assertNull(nextStarted());
		Intent again = last("AudioCache.broadcast.ALREADY_IN_CACHE");
		assertEquals(path, again.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(1, accepts.size());
	}

	@Test
	public void downloadRefusesHtmlAndMissingFiles()
	{
		// Each case pairs a path with text expected in the ERROR broadcast's FILE extra: the
		// content type for the HTML page, and the status for a path with no context, which
		// HttpServer answers with 404.
		String[][] cases = { { "/page.mp3", "text/html" }, { "/missing.mp3", "404" } };
		for (String[] c : cases)
		{
			String uri = base + c[0];
			cache.onStartCommand(download(uri, false), 0, 1);
			run(nextStarted());
			assertEquals(CacheState.ERROR, cache.getStatus(uri));
			assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains(c[1]));
			assertFalse(cache.isCached(uri));
			// A refused download must leave neither the final file nor its ".part" temporary
			// behind.
			assertFalse(new File(cache.getFilePath(uri)).exists());
			assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
		}
		assertTrue(sent("AudioCache.broadcast.DOWNLOADED").isEmpty());
	}

	@Test
	public void cancelStopsTheRunningDownload() throws InterruptedException
	{
		String uri = base + "/slow.mp3";
		cache.onStartCommand(download(uri, false), 0, 1);
		Intent started = nextStarted();
		// The downloader is started through onStartCommand rather than run, so its work is not
		// done on the test thread and a cancel can arrive while the slow response is stalled.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, started).create();
		downloader.get().onStartCommand(started, 0, 1);
		waitFor(() -> cache.getStatus(uri) == CacheState.DOWNLOADING);

		// cancelDownload starts FileDownloader with the CANCEL action. That intent is given to the
		// same running downloader instance so it reaches the job in progress.
		cache.cancelDownload(uri);
		Intent cancel = nextStarted();
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		downloader.get().onStartCommand(cancel, 0, 2);
		// Releases the stalled response so the download thread can move on, notice the cancel and
		// end as CANCELLED.
		release.countDown();

		waitFor(() -> cache.getStatus(uri) == CacheState.CANCELLED);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws Exception
	{
		String uri = "http://127.0.0.1/one.mp3";
		// Builds a cached entry by hand: generatePath names the file, its parent folder is
		// created, and setPath with setDownloaded registers it without a download.
		File file = new File(cache.generatePath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		cache.setPath(uri, file.getPath());
		cache.setDownloaded(uri, true);

		cache.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 1);
		// No worker intent is run for DELETE here; the test polls for the DELETED broadcast
		// instead.
		waitFor(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		// A deleted entry goes back to READY and stops counting as cached.
		assertEquals(CacheState.READY, cache.getStatus(uri));

		// A folder that still holds a file cannot be deleted.
		String folderUri = "http://127.0.0.1/folder.mp3";
		File folder = new File(cache.getCacheDirectory(), "folder");
		new File(folder, "inside").mkdirs();
		cache.setPath(folderUri, folder.getPath());
		cache.setDownloaded(folderUri, true);

		cache.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", folderUri), 0, 2);
		waitFor(() -> !sent("AudioCache.broadcast.ERROR").isEmpty());
		assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
				last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(folder.exists());
		assertTrue(cache.isCached(folderUri));

		// A delete still running when the service is destroyed reports without its cache.
		Files.write(file.toPath(), AUDIO);
		cache.setDownloaded(uri, true);
		cache.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 3);
		// The service is destroyed while the second delete may still be in progress; the DELETED
		// count reaching 2 and the missing file show the job still completes.
		cache.onDestroy();
		waitFor(() -> sent("AudioCache.broadcast.DELETED").size() == 2);
		assertFalse(file.exists());
	}

	@Test
	public void saveThenLoadRestoresTheMapAndQueueFileSavesBeforeSwitching() throws IOException
	{
		String one = base + "/one.mp3", two = base + "/two.mp3", three = base + "/three.mp3";
		// Three entries in different shapes: one mid-download at progress 40, one finished with a
		// file, and one with only an ERROR status; each field must survive a save and a load.
		cache.setItem(one, 40, CacheState.DOWNLOADING);
		cache.setPath(one, cache.generatePath(one));
		cache.setItem(two, 100, CacheState.DOWNLOADED);
		cache.setPath(two, cache.generatePath(two));
		cache.setDownloaded(two, true);
		cache.setStatus(three, CacheState.ERROR);

		cache.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 1);
		run(nextStarted());
		assertEquals("t.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		// A second, fresh service loads t.dat, so the checks that follow read what LOAD_CACHE put
		// into it.
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.onStartCommand(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 1);
		run(nextStarted());
		assertEquals("t.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		CacheItem first = other.getItem(one);
		assertEquals(40, first.progress);
		assertEquals(CacheState.DOWNLOADING, first.state);
		assertEquals(cache.getFilePath(one), first.path);
		assertEquals(cache.getLocalName(one), other.getLocalName(one));
		// The first entry was only DOWNLOADING when saved, so it comes back with a path but not
		// marked downloaded.
		assertFalse(first.downloaded);
		assertTrue(other.isCached(two));
		assertEquals(100, other.getItem(two).progress);
		assertEquals(CacheState.ERROR, other.getStatus(three));

		// Switching files saves the current one first and loads the next once it is saved.
		other.queueFile("b.dat");
		// queueFile starts only the saver, for the current file t.dat; the loader for b.dat is
		// started only once that save has run, as the null check and the following intent show.
		Intent save = nextStarted();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("t.dat", save.getStringExtra(P + "extra.FILENAME"));
		assertNull(nextStarted());
		run(save);
		Intent load = nextStarted();
		assertEquals("b.dat", load.getStringExtra(P + "extra.FILENAME"));
		run(load);
		// After the switch to b.dat, the entries loaded from t.dat are gone.
		assertFalse(other.hasItem(one));

		// A file that is not the cache's format fails to load and the cache is kept.
		other.setStatus(three, CacheState.READY);
		// Writes bytes that are not the cache format into the app's private files; mode 0 is
		// MODE_PRIVATE.
		try (FileOutputStream out = app.openFileOutput("bad.dat", 0))
		{
			out.write("not a cache".getBytes());
		}
		other.onStartCommand(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "bad.dat"), 0, 2);
		run(nextStarted());
		// A failed load reports an empty FILE extra. Three still has the READY status set just
		// before, so the map was not replaced.
		assertEquals("", last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
		assertEquals(CacheState.READY, other.getStatus(three));
	}

	@Test
	public void requestsWithoutUriOrForTheFileBeingSavedAreDropped()
	{
		// Requests with an empty FROM_URI are dropped: neither of them starts a worker or sends
		// any broadcast.
		cache.onStartCommand(download("", true), 0, 1);
		cache.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", ""), 0, 2);
		assertNull(nextStarted());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		// A second SAVE_CACHE for t.dat, sent while the first is still pending, starts no second
		// saver.
		cache.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 3);
		cache.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 4);
		assertNotNull(nextStarted());
		assertNull(nextStarted());
	}
}
