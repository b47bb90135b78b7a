/*
 * Checks the app's resources under Robolectric: ids in the generated R class against the packaged
 * resources, that every layout file inflates, and that every android:onClick in the layouts names
 * a handler on MainActivity. Layout files are read from src/main/res/layout relative to the
 * working directory.
 */
package app.elnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	private static final File LAYOUTS = new File("src/main/res/layout");

	@Test
	public void packagedResourcesKeepTheIdsOfRJava() {
		Context c = RuntimeEnvironment.getApplication();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				int id = c.getResources().getIdentifier(f.getName(), type.getSimpleName(), c.getPackageName());
				// Names the packaged resources do not know give 0 and are skipped.
				if (id == 0) continue;
				found++;
				try {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
		// Requires more than 100 matches, so the test cannot pass by matching almost nothing.
		assertTrue(found > 100);
	}

	@Test
	public void everyLayoutInflates() {
		// Inflates under the app theme so that theme attributes in layouts resolve.
		Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		for (String file : LAYOUTS.list()) {
			String name = file.replace(".xml", "");
			int id = c.getResources().getIdentifier(name, "layout", c.getPackageName());
			// The parent supplies the root's layout params without the view being attached to it.
			View v = LayoutInflater.from(c).inflate(id, new FrameLayout(c), false);
			assertNotNull(name, v);
		}
	}

	@Test
	public void everyOnClickNamesAHandlerOfMainActivity() throws Exception {
		Pattern onClick = Pattern.compile("android:onClick=\"(\\w+)\"");
		for (File f : LAYOUTS.listFiles()) {
			Matcher m = onClick.matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			while (m.find()) {
				// getMethod throws when MainActivity has no public method of that name taking a
				// single View, and that exception fails the test.
				assertNotNull(f.getName(), MainActivity.class.getMethod(m.group(1), View.class));
			}
		}
	}
}
