package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvinex.fototiger.R;
import com.dalvinex.fototiger.contentprovider.MainContentProvider;
import com.dalvinex.fototiger.ui.ImagePager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric, sharing -Dphoto=PATH to the launcher screen; prints the screen's
 * texts and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** Creates the app's provider, as Android does at start, and registers the stand-ins. */
	public static void startHost() throws Exception {
		Robolectric.setupContentProvider(MainContentProvider.class);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		SharingServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.sharing_base_url)).getPort());
	}

	@Test
	public void start() throws Exception {
		startHost();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String photo = System.getProperty("photo");
		if (photo != null && !photo.isEmpty()) {
			intent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photo)));
		}
		Activity activity = Robolectric.buildActivity(ImagePager.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
