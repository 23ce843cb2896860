/*
 * Hosts UserPrecedencyFragment in its container. The transaction commits even after the state was
 * saved, and Back always closes the whole activity rather than popping the added back-stack entry.
 */
package ru.cymevo;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.cymevo.fragment.UserPrecedencyFragment;

public class UserPrecedencyActivity extends _AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_precedency_activity);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.fragment_container, new UserPrecedencyFragment());
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

}
