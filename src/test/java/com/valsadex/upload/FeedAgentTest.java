package com.valsadex.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.valsadex.api.Agent;
import com.valsadex.testing.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

import vendorserver.VendorServer;

/** The upload SDK's rules: a feed bundle gets an upload id, the file goes in chunks, the commit closes it; refusals come back as "NOk". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FeedAgentTest {
	private VendorServer server;
	private final List<JSONObject> results = new ArrayList<JSONObject>();
	private final JsonCallback collect = new JsonCallback() {
		@Override
		public void onResult(JSONObject resp) {
			results.add(resp);
		}
	};

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
		AppHost.freshSingletons();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private File file(String name, byte[] content) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	/** Registers the phone on the server and takes the token it gets. */
	private void register() throws Exception {
		final String[] token = { null };
		Agent.getInstance().getApiClient().registerDevice("", -1, "a", "nick", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				token[0] = response.optString("token");
				Agent.getInstance().setAppKey(token[0]);
			}
		});
		assertTrue(AppHost.idleUntil(5000, () -> token[0] != null));
	}

	@Test
	public void refusedFeedOrChunkComesBackAsNOk() throws Exception {
		JSONObject payload = new JSONObject().put("category", "sdc_profile_image").put("email", "#1");
		// not registered: the feed server refuses the bundle, no upload id
		Agent.getInstance().sendFeed(payload, file("a.jpg", new byte[] { 1, 2, 3 }).getPath(), collect);
		assertTrue(AppHost.idleUntil(5000, () -> results.size() == 1));
		assertEquals("NOk", results.get(0).optString("result"));

		register();
		// the bundle is taken, then the token changes before the chunks go: the chunk is refused
		Agent.getInstance().sendFeed(payload, file("b.jpg", new byte[] { 1, 2, 3 }).getPath(), collect);
		long end = System.currentTimeMillis() + 5000;
		while (server.feeds().size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		Agent.getInstance().setAppKey("stale");
		assertTrue(AppHost.idleUntil(5000, () -> results.size() == 3));
		// the task's start report (offset 0) and the refusal, in either order
		assertEquals("NOk", results.get(1).optString("result", results.get(2).optString("result")));
		assertTrue(server.files().isEmpty());
	}

	@Test
	public void fileThatDecodesToNoImageGoesUpAsItIs() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: these bytes give no bitmap
		register();
		JSONObject payload = new JSONObject().put("category", "sdc_profile_image").put("email", "#1");
		Agent.getInstance().sendFeed(payload, file("c.jpg", new byte[] { 1, 2, 3 }).getPath(), collect);
		assertTrue(AppHost.idleUntil(10000, () -> server.files().size() == 1));
		assertArrayEquals(new byte[] { 1, 2, 3 }, server.file(server.files().get(0)));
	}
}
