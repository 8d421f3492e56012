package cn.fenmerex.jcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends JcodeTestBase {
  @Test public void launchShowsTopBarAndLoadsChat() throws Exception {
    MainActivity activity = launch();
    TextView brand = (TextView) field(activity, "brandTitle");
    assertEquals(activity.getString(R.string.brand), brand.getText().toString());
    assertEquals("工作区 ▾", ((Button) field(activity, "targetText")).getText().toString());
    assertEquals(CHAT, shadowOf(web(activity)).getLastLoadedUrl());
    assertTrue(activity.getString(R.string.brand).length() > 0);
  }
}
