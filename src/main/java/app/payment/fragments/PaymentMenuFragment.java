/*
 * Shows the payment menu, which has six tiles. Tapping a tile replaces the contents of
 * fragment_container with the matching payment or voucher screen. Each replace is added to the
 * back stack, so Back returns to this menu. When the view is created, it also closes any soft
 * keyboard still open on the currently focused view.
 */
package app.payment.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dz.algerietelecom.rd.e_paiement.R;

/**
 * Every handler follows the same steps: get a transaction, pass R.id.fragment_container, a new
 * fragment and a tag to transaction.replace, then call transaction.commit. A new fragment is made on each click, so no state carries over between
 * visits.
 */
public class PaymentMenuFragment extends Fragment {
    public PaymentMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        View rootView = inflater.inflate(R.layout.fragment_menu_payment, container, false);


        ImageView img_paieInternet = rootView.findViewById(R.id.paieinternet);
        img_paieInternet.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // addToBackStack(null) records the replace without a name, so a Back press pops it
                // and brings this menu back.
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction()
                        .addToBackStack(null);
                // The tag lets the shown fragment be looked up later with findFragmentByTag; each
                // tile uses a different tag, so each screen can be found by its own.
                transaction.replace(R.id.fragment_container, new InternetPaymentFragment(), "PaieInternetFragment");
                transaction.commit();
            }
        });
        ImageView img_paie4G = rootView.findViewById(R.id.paie4g_adsl);
        img_paie4G.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction()
                        .addToBackStack(null);
                transaction.replace(R.id.fragment_container, new Recharge4gPaymentFragment(), "Paie4gFragment");
                transaction.commit();
            }
        });
        ImageView img_payerfacture = rootView.findViewById(R.id.img_paiefacture);
        img_payerfacture.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction()
                        .addToBackStack(null);
                transaction.replace(R.id.fragment_container, new BillPaymentFragment(), "payFactureFragment");
                transaction.commit();
            }
        });
        // This entry is a RelativeLayout rather than an ImageView, but it is wired the same way as
        // the image tiles.
        RelativeLayout button_payerfacturedette = rootView.findViewById(R.id.btn_facturedette);
        button_payerfacturedette.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction()
                        .addToBackStack(null);
                transaction.replace(R.id.fragment_container, new DebtPaymentFragment(), "payFactureDatteFragment");
                transaction.commit();
            }
        });
        ImageView img_ticketinternet = rootView.findViewById(R.id.img_ticketinternet);
        img_ticketinternet.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction()
                        .addToBackStack(null);
                transaction.replace(R.id.fragment_container, new TicketInternetFragment(), "ticketInternetFragment");
                transaction.commit();
            }
        });
        ImageView img_ticket4g = rootView.findViewById(R.id.img_ticket4g);
        img_ticket4g.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction()
                        .addToBackStack(null);
                transaction.replace(R.id.fragment_container, new Voucher4gFragment(), "ticket4gFragment");
                transaction.commit();
            }
        });


        // Both checks guard the lines below. A null getActivity() result would throw, and without a current
        // focus there is no window token to pass.
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            // Hide Keyboard
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The focused view supplies the window token that hideSoftInputFromWindow needs to
            // close the keyboard.
            View focusedView = getActivity().getCurrentFocus();
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        // The keyboard is closed before the view is returned, so the menu appears without an input
        // panel left over from the previous screen.
        return rootView;
    }
}
