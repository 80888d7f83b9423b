/*
 * Follows the protected .drmz path end to end under Robolectric. A small header file is written by
 * hand, tapped in the browser and followed into the code screen, whose request goes to a local
 * licence server that refuses. Static helpers split this into steps: open the code screen, type
 * and send a code, poll until the screen finishes, and hand its result back to the browser.
 * Refusal, an unreachable server, the info screen and remove authorisation are each checked to
 * leave no counters stored for the document.
 */
package fennotia.javelin;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static fennotia.javelin.BrowserStartTest.launch;
import static fennotia.javelin.BrowserStartTest.names;
import static fennotia.javelin.BrowserStartTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16 (authorisation code, licence server refusal), J14 for .drmz (info) and J17 (remove
 * authorisation). No test grants a licence: the licence-server stand-in always refuses, so
 * counters, expiry and decryption stay out of reach.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectedDocumentTest {

	/**
	 * Written into every test header and expected back on the code screen and in the request the
	 * server records.
	 */
	static final int DOC_ID = 4711;

	/**
	 * A .drmz header in DocumentParser's format, written plain (the key stand-in is zero bytes):
	 * "{DRMPDK}", two ints (the second the header length), 16 mask bytes, property records from
	 * byte 144 (tag, type, size, value, UTF-16LE name ending in two zero bytes). The document id
	 * is the int property the parser matches by its blank name. Nothing follows the header.
	 */
	static File drmz(String fileName, String docName) throws Exception {
		// The same 300 is written as the header length, so the whole file is header and the parser
		// finds no body after it.
		ByteBuffer b = ByteBuffer.allocate(300).order(ByteOrder.LITTLE_ENDIAN);
		b.put("{DRMPDK}".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(300);
		// Bytes between the two ints and offset 144 keep the values allocate gave them.
		b.position(144);
		// First record: tag 1, type 0, size 4, the id as a 4-byte value, then two zero bytes so
		// its name ends at once.
		b.putInt(1).putInt(0).putInt(4).putInt(DOC_ID).putShort((short) 0);
		// The value carries its own UTF-16LE terminator, so the size counts it: "Locked report" is
		// 13 characters plus one, 28 bytes.
		byte[] value = (docName + "\0").getBytes(StandardCharsets.UTF_16LE);
		// Second record, tag 2 and type 3, holds the document name that the code screen shows
		// under DocName.
		b.putInt(2).putInt(3).putInt(value.length).put(value).put("DocName\0".getBytes(StandardCharsets.UTF_16LE));
		File f = new File(JavelinFiles.ensureDocumentsDir(), fileName);
		Files.write(f.toPath(), b.array());
		return f;
	}

	static void idle() {
		// Runs pending main-thread work, such as a dialog posted once an answer arrives.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails when the latest dialog is no longer showing, so a dismissed dialog from an earlier
		// step is never read as the answer.
		assertTrue(d.isShowing());
		return shadowOf(d).getMessage().toString();
	}

	/** Taps the file and follows the browser to the code screen it starts. */
	static AuthCodeActivity openAuth(FileBrowserActivity a, String name) {
		tap(a, name);
		Intent next = shadowOf(a).peekNextStartedActivity();
		// Peeking leaves the intent queued so that authorise can later take it as the request this
		// screen answers.
		assertEquals(AuthCodeActivity.class.getName(), next.getComponent().getClassName());
		AuthCodeActivity auth = Robolectric.buildActivity(AuthCodeActivity.class, next).setup().get();
		// Lets work the screen posts during setup finish before the caller reads its name and id
		// fields.
		idle();
		return auth;
	}

	/** Types the code, presses Authorise (no code: already pressed), waits for the answer and hands the result back. */
	static void authorise(FileBrowserActivity a, AuthCodeActivity auth, String code) throws Exception {
		// A null code means the button was already pressed, as in the rotation case, so only the
		// wait and hand-back run.
		if (code != null) {
			((EditText) auth.findViewById(R.id.editTextAuthCode)).setText(code);
			auth.findViewById(R.id.buttonAuthorise).performClick();
		}
		// The check runs off the main thread, so the loop alternates real sleeps with main-looper
		// runs for up to about ten seconds until the screen finishes.
		for (int i = 0; i < 1000 && !auth.isFinishing(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("code screen answered", auth.isFinishing());
		// getNextStartedActivity takes the intent that openAuth peeked, pairing the result with
		// that request as onActivityResult would receive it.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(),
				shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		idle();
	}

	static void fileOption(FileBrowserActivity a, String name, int item) {
		GridView grid = (GridView) a.findViewById(R.id.gridView1);
		int pos = names(a).indexOf(name);
		// Calls the long-press listener directly with the name's grid position and a null view.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, pos);
		// The tests pass item 3 for the info screen and item 4 for remove authorisation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void drmzAsksForCodeAndShowsLicenceServerRefusal() throws Exception {
		drmz("Locked.drmz", "Locked report");
		// Three bytes cannot hold the header, so tapping this file must show the header error and
		// start no screen.
		Files.write(new File(JavelinFiles.ensureDocumentsDir(), "Broken.drmz").toPath(), new byte[] {1, 2, 3});
		stubs.LicenceServer server = new stubs.LicenceServer();
		// The server is stopped in finally, so a failing assert does not leave the port bound for
		// later tests.
		server.start(80);
		try {
			FileBrowserActivity a = launch();
			tap(a, "Broken.drmz");
			assertEquals(a.getString(R.string.header_err), alertMessage());
			assertNull(shadowOf(a).peekNextStartedActivity());

			AuthCodeActivity auth = openAuth(a, "Locked.drmz");
			assertEquals("Locked report", ((TextView) auth.findViewById(R.id.textFilename)).getText().toString());
			assertEquals("Document ID: " + DOC_ID, ((TextView) auth.findViewById(R.id.textDocID)).getText().toString());
			// A keyboard's Next action comes without a key event and sends nothing.
			((EditText) auth.findViewById(R.id.editTextAuthCode)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
			assertTrue(auth.findViewById(R.id.buttonAuthorise).isEnabled());
			// Mixed case with a non-ASCII É checks that the code is lowercased before it is sent,
			// É included, as the server's lastCode shows.
			authorise(a, auth, "AB12cd\u00c9");
			assertEquals("Auth_O", server.lastMethod);
			assertEquals(String.valueOf(DOC_ID), server.lastDocId);
			assertEquals("ab12cd\u00e9", server.lastCode);
			assertEquals(stubs.LicenceServer.REFUSAL, alertMessage());
			// A refused code stores no counters for the document id.
			assertNull(DocumentDatabase.getCounters(DOC_ID));

			// Rotated while the code is being checked: the new screen gets the answer.
			tap(a, "Locked.drmz");
			ActivityController<AuthCodeActivity> rotated =
					Robolectric.buildActivity(AuthCodeActivity.class, shadowOf(a).peekNextStartedActivity()).setup();
			// Tasks are queued instead of run, so the click starts the check but recreate happens
			// before it ends; running them afterwards delivers the answer to the recreated screen.
			List<Runnable> running = new ArrayList<>();
			ShadowPausedAsyncTask.overrideExecutor(running::add);
			rotated.get().findViewById(R.id.buttonAuthorise).performClick();
			rotated.recreate();
			running.forEach(Runnable::run);
			// No code is given because the click already happened before recreate.
			authorise(a, rotated.get(), null);
			assertEquals(stubs.LicenceServer.REFUSAL, alertMessage());
			// Puts back the thread pool so later polling in authorise sees tasks actually run.
			ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			auth = openAuth(a, "Locked.drmz");
			// After a refusal a fresh code screen has its button enabled again, so the code can be
			// retried.
			assertTrue(auth.findViewById(R.id.buttonAuthorise).isEnabled());
		} finally {
			server.stop();
		}
	}

	/** With no licence server to reach, the failure is shown and the code can be tried again. */
	@Test
	public void unreachableLicenceServerShowsErrorAndAllowsRetry() throws Exception {
		drmz("Locked.drmz", "Locked report");
		FileBrowserActivity a = launch();
		// No server is started in this test, so the request fails and the dialog text begins with
		// Error.
		authorise(a, openAuth(a, "Locked.drmz"), "abc");
		assertTrue(alertMessage().startsWith("Error"));
		assertNull(DocumentDatabase.getCounters(DOC_ID));
		assertTrue(openAuth(a, "Locked.drmz").findViewById(R.id.buttonAuthorise).isEnabled());
	}

	@Test
	public void infoOnUnauthorisedDrmzShowsNoPanels() throws Exception {
		drmz("Locked.drmz", "Locked report");
		FileBrowserActivity a = launch();
		fileOption(a, "Locked.drmz", 3);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(DocumentInfoActivity.class.getName(), next.getComponent().getClassName());
		DocumentInfoActivity info = Robolectric.buildActivity(DocumentInfoActivity.class, next).setup().get();
		JavelinApp app = (JavelinApp) info.getApplication();
		// The header's id reaches the app object, but without a licence there are no counters and
		// no PDF info, so both panels stay hidden.
		assertEquals(DOC_ID, app.licence.accessCount);
		assertNull(app.counters);
		assertNull(app.pdfInfo);
		assertEquals(View.INVISIBLE, info.findViewById(R.id.drmz_layout).getVisibility());
		assertEquals(View.INVISIBLE, info.findViewById(R.id.pdf_layout).getVisibility());
	}

	@Test
	public void removeAuthorisationWithoutCountersShowsNotAuthorised() throws Exception {
		drmz("Locked.drmz", "Locked report");
		FileBrowserActivity a = launch();
		fileOption(a, "Locked.drmz", 4);
		// Confirms the removal; with no counters stored for the document the app answers with the
		// not-authorised message.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(a.getString(R.string.not_authorised), alertMessage());
	}
}
