/*
 * A fragment that starts the game box activity for the action in its arguments, restricted to one
 * package, and takes its answer. A non-empty state continues the login through LoginWebFragment;
 * anything else ends it with code 18. Either way, the host activity is finished.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;

/**
 * Relays a login to the game box: starts its activity for the action given (oauth or switch
 * user), and ends the pending login with the state it answers, or with code 18 when it answers
 * none.
 */
public class GameBoxFragment extends Fragment {
    private static final String KEY_ACTION = "LoginRelayFragment.KEY_ACTION_OAUTH";
    private static final int REQUEST_OAUTH = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh creation starts the activity, so a fragment recreated from saved state does
        // not open the game box a second time.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(getArguments().getString(KEY_ACTION))
                    .setPackage("com.m4399.gamecenter")
                    .putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey()), REQUEST_OAUTH);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, missing data or a missing extra all give no state.
        String state = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("state") : null;
        if (TextUtils.isEmpty(state)) {
            // Code 18 with the cancel message tells the waiting login that no account came back.
            LoginController.getInstance().saveOauthUser(new AlResult<OauthModel>(18, false,
                    ResourceUtils.getStringResId("m4399_onekey_cancel")));
        } else {
            LoginWebFragment.loginWithState(state);
        }
        // The host activity is closed in both cases, so the fragment lives for a single round
        // trip.
        getActivity().finish();
    }
}
