/*
 * Hosts UntilFragment: in onCreate it sets the personal assistant layout and puts a new fragment
 * into that layout's container.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityBase;

import org.belrito.android.R;

public class UntilActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.personal_assitant_layout);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        UntilFragment fragment = new UntilFragment();
        // replace swaps out any fragment already in the container.
        fragmentTransaction.replace(R.id.personal_assitant_fragment, fragment);
        fragmentTransaction.commit();

    }

}
