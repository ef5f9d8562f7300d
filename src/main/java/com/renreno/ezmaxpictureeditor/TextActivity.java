package com.renreno.ezmaxpictureeditor;

import android.app.Activity;

/**
 * Content of the Text tab of PictureEditorActivity. The editor itself draws everything on its
 * drawing pad and reacts to tab changes, so the tab content is an empty activity.
 */
public class TextActivity extends Activity {
}
