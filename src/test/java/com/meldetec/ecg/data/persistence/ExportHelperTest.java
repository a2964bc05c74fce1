/*
 * Checks the image that ExportHelper builds. The stub view is 800×100 px and draws nothing, so the
 * height of the image depends only on the header and footer. NATIVE graphics mode makes the PNG
 * really encoded, so the test can decode it from the file given in the share intent. The share
 * intent is read from the chooser's EXTRA_INTENT.
 */
package com.meldetec.ecg.data.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;

import com.meldetec.ecg.data.db.WaveformDBHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportHelperTest {

	private final ExportHelper.ExportableView view = new ExportHelper.ExportableView() {
		public void drawForExport(Canvas canvas, int headerShift) {
		}

		public int getHeight() {
			return 100;
		}

		public int getWidth() {
			return 800;
		}
	};

	@Test
	public void noteLinesSplitAtNewlinesAndGrowTheFooter() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WaveformDBHelper.SnapshotMetadata metadata = new WaveformDBHelper.SnapshotMetadata();
		metadata.snapshotTimestamp = new Date();
		metadata.note = "Sinus rhythm\nRate 75\nPR 160 ms\nQRS 90 ms\nQT 400 ms\nNormal";
		// shareAsPng starts a chooser, and the actual SEND intent is the chooser's EXTRA_INTENT.
		// Its EXTRA_STREAM is a file URI that can be read directly.
		ExportHelper.shareAsPng(activity, view, metadata);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		byte[] png = Files.readAllBytes(Paths.get(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		// header 180, footer 6 note lines of 29 px + 75 branding + 20 margin (over the 200 minimum)
		assertEquals(100 + 180 + 6 * 29 + 95, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
	}

	@Test
	public void imageThatCannotBeWrittenIsNotShared() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WaveformDBHelper.SnapshotMetadata metadata = new WaveformDBHelper.SnapshotMetadata();
		metadata.snapshotTimestamp = new Date();
		// storage unmounted: its folder is gone
		assertTrue(Environment.getExternalStorageDirectory().delete());
		ExportHelper.shareAsPng(activity, view, metadata);
		ExportHelper.shareAsEmail(activity, view, metadata);
		// Neither call starts any activity when the image can't be written.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Each of the two failed export calls shows one toast.
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
