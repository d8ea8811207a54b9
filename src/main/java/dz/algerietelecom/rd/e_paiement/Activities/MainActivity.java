/*
 * Hosts the payment screens in one fragment container, with a navigation drawer and an options
 * menu. Each drawer selection swaps in a payment fragment under a fixed tag. The back stack
 * listener reads that tag back to check the matching drawer item. The menu fragment's tag "fMain"
 * also drives the back button: on the menu screen, leaving takes two presses within two seconds.
 * The options menu saves a new language and recreates the activity so BaseActivity applies it. It
 * can also open the about screen or ask before closing the app.
 */
package dz.algerietelecom.rd.e_paiement.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import dz.algerietelecom.rd.e_paiement.R;

import app.payment.fragments.BillPaymentFragment;
import app.payment.fragments.DebtPaymentFragment;
import app.payment.fragments.InternetPaymentFragment;
import app.payment.fragments.PaymentMenuFragment;
import app.payment.fragments.Recharge4gPaymentFragment;
import app.payment.fragments.TicketInternetFragment;
import app.payment.fragments.Voucher4gFragment;

import localization.LanguageProvider;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Read from a resource boolean in onCreate. When true, no drawer toggle is set up, and
     * choosing an item does not close the drawer.
     */
    private  boolean isLargeScreen;
    /**
     * Kept as a field because onBackPressed and the back stack listener both set its checked item.
     */
    private NavigationView navigationView;


    /**
     * Asks only while the permission is denied. POST_NOTIFICATIONS is a runtime permission from
     * API 33, which is why onCreate calls this only at that level.
     */
    private void requestNotificationPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_DENIED){
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS},1);
        }
    }

    /**
     * Set by the first back press on the menu screen and cleared by a post two seconds later. A
     * second press while it is true closes the app.
     */
    private boolean backPressedOnce=false;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Each payment entry adds its transaction to the back stack, which fires the back stack
        // listener set up in onCreate. nav_main replaces the fragment without adding. The tags
        // given here are what onBackPressed and that listener compare against.
        switch (item.getItemId()) {

            case R.id.nav_main: {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, new PaymentMenuFragment(), "fMain");
                transaction.commit();
                break;
            }
            case R.id.PaieInternet: {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.fragment_container, new InternetPaymentFragment(), "PaieInternetFragment");
                transaction.commit();
                break;
            }
            case R.id.Paie4g: {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.fragment_container, new Recharge4gPaymentFragment(), "Paie4gFragment");
                transaction.commit();
                break;
            }
            case R.id.payFacture: {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.fragment_container, new BillPaymentFragment(), "payFactureFragment");
                transaction.commit();
                break;
            }
            case R.id.Ticket_Internet: {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.fragment_container, new TicketInternetFragment(), "ticketInternetFragment");
                transaction.commit();
                break;
            }
            case R.id.Ticket_4G: {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.fragment_container, new Voucher4gFragment(), "ticket4gFragment");
                transaction.commit();
                break;
            }
            case R.id.payFactureDatte: {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.fragment_container, new DebtPaymentFragment(), "payFactureDatteFragment");
                transaction.commit();
                break;
            }
        }
        // Large screens keep the drawer as laid out, so it is closed after a selection only on
        // smaller screens.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (!isLargeScreen){
            drawer.closeDrawer(Gravity.START);
        }

        // Returning true lets the navigation view show the chosen item as selected.
        return true;
    }
    @Override
    public void onBackPressed() {
        // Handles back in order: an open drawer is closed first. On the menu fragment the
        // double-press exit applies. On any other fragment the menu fragment is put back and
        // nav_main is checked. The back stack is never popped, since super is not called.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The fragment's tag, not its class, decides the branch. A missing fragment or tag falls
        // to the last branch.
        Fragment f= getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (f !=null && f.getTag()!=null && f.getTag().equals("fMain")) {
            // A second press within the window closes this activity and the ones below it that
            // share its task affinity.
            if(backPressedOnce){
                finishAffinity();
            }

            backPressedOnce=true;
            Toast.makeText(this, getString(R.string.exit_msg), Toast.LENGTH_SHORT).show();
            // Example: a press at t=0 sets the flag and shows the toast. A press at t=1.5s finds
            // the flag true and exits. By t=2.5s the posted reset has cleared the flag, so that
            // press starts the cycle again.
            new Handler(Looper.myLooper()).postDelayed(() -> backPressedOnce=false,2000);

        } else {
            // The replacement is not added to the back stack, so the back stack listener does not
            // run. That is why the drawer item is checked by hand afterward.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, new PaymentMenuFragment(), "fMain");
            transaction.commit();
            navigationView.setCheckedItem(R.id.nav_main);
        }
    }

    private String tag= MainActivity.class.getSimpleName();

    /**
     * Provider of the stored language and country. The options menu also writes to it before
     * recreating the activity.
     */
    private LanguageProvider localePrefs;
    /**
     * Read once in onCreate. recreate runs onCreate again after a language change, so this field
     * picks up the new value.
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);


        // 33 is the level at which POST_NOTIFICATIONS became a runtime permission.
        if(Build.VERSION.SDK_INT >= 33){
            requestNotificationPermission();
        }


        isLargeScreen =  getResources().getBoolean(R.bool.isLargeScreen);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);


        // The drawer toggle and state listener are wired only on smaller screens. On large screens
        // the toolbar gets no drawer toggle.
        if (!isLargeScreen) {
        // Ties the toolbar's navigation button to the drawer. syncState below sets the icon to
        // match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // hide the soft keyboard whenever the drawer changes state
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus is null when no view has focus, and then there is no window
                // token to pass.
                if(getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        toggle.syncState();
        }


         // Must be assigned before any back press or back stack change, because onBackPressed and
         // the listener below call into it.
         navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


            // Unlike the nav_main and back-press replacements, this first menu transaction is
            // added to the back stack. It also runs on every recreate, including after a language
            // switch.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.fragment_container, new PaymentMenuFragment(), "fMain");
            transaction.commit();



        // onCreateOptionsMenu compares language, so it has to be set here in onCreate.
        localePrefs = new LanguageProvider(this);
        language = localePrefs.getLanguage();


        // keep the checked drawer item in sync with the fragment shown after back stack changes
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Maps each known payment tag back to its drawer item. Any other tag, fMain, or a
            // missing fragment checks nav_main.
            Fragment f= getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if(f!=null && f.getTag()!=null && f.getTag().equals("Paie4gFragment")){
                navigationView.setCheckedItem(R.id.Paie4g);
            }else  if(f!=null && f.getTag()!=null && f.getTag().equals("PaieInternetFragment")){
                navigationView.setCheckedItem(R.id.PaieInternet);
            }else  if(f!=null && f.getTag()!=null && f.getTag().equals("payFactureFragment")){
                navigationView.setCheckedItem(R.id.payFacture);
            }else  if(f!=null && f.getTag()!=null && f.getTag().equals("ticketInternetFragment")){
                navigationView.setCheckedItem(R.id.Ticket_Internet);
            }else  if(f!=null && f.getTag()!=null && f.getTag().equals("ticket4gFragment")){
                navigationView.setCheckedItem(R.id.Ticket_4G);
            }else  if(f!=null && f.getTag()!=null && f.getTag().equals("payFactureDatteFragment")){
                navigationView.setCheckedItem(R.id.payFactureDatte);
            }else{
                navigationView.setCheckedItem(R.id.nav_main);
            }
        });

    }


    //action bar creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Only one language item is visible at a time. The ar item shows when the stored language
        // is "ar", and the fr item shows otherwise. Tapping the visible item switches away from
        // the current language in onOptionsItemSelected.
        if( language.equals("ar")){
            if (menu != null) {
                menu.findItem(R.id.action_settings_fr).setVisible(false);
                menu.findItem(R.id.action_settings_ar).setVisible(true);
            }
        }else{
            if (menu != null) {
                menu.findItem(R.id.action_settings_ar).setVisible(false);
                menu.findItem(R.id.action_settings_fr).setVisible(true);
            }
        }

        return true;
    }
    //actionBar items click events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The fr item, shown when the language is not "ar", stores "ar" with country DZ. The ar
        // item stores "en" with US. The layout direction changes at once, then recreate rebuilds
        // the activity so BaseActivity wraps the new locale.
        if ( id == R.id.action_settings_fr) {
            localePrefs.setLanguage("ar");
            localePrefs.setCountry("DZ");
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            recreate();
        } else if ( id == R.id.action_settings_ar) {
            localePrefs.setLanguage("en");
            localePrefs.setCountry("US");
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            recreate();
        } else if(item.getItemId()==R.id.about_us){
            Intent i= new Intent(this, AboutActivity.class);
            startActivity(i);

        } else if (item.getItemId() == R.id.exit_app) {

            // Yes closes the task affinity the same way the double back press does. No only
            // dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.exit_app));
            builder.setMessage(getString(R.string.exit_question));
            builder.setPositiveButton(getString(R.string.yes_btn), (dialog, which) -> finishAffinity());
            builder.setNegativeButton(getString(R.string.no_btn), (dialog, which) -> dialog.dismiss());
            AlertDialog alertDialog=builder.create();
            alertDialog.show();

        }

        // Every branch, including the handled ones, returns the superclass result instead of
        // returning true itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


}
