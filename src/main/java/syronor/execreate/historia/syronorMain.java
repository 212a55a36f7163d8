/*
 * Launcher Activity that owns one ad popup: it builds it in onCreate with the device's language
 * code, shows it on each resume, hides it on pause and frees it on destroy.
 */
package syronor.execreate.historia;

import android.app.Activity;
import android.os.Bundle;

import java.util.Locale;

// 起動画面：広告ポップアップを作り、画面の生存期間に合わせて表示する
public class syronorMain extends Activity {

	syronorAdvPop adv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adv = new syronorAdvPop(this, Locale.getDefault().getLanguage());
	}

	@Override
	protected void onResume() {
		super.onResume();
		adv.adv_view();
	}

	@Override
	protected void onPause() {
		adv.adv_view_off();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		adv.freeAdvView();
		super.onDestroy();
	}
}
