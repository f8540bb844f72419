/*
 * Offers three ways to edit a recurring event as a list dialog and passes the one tapped to the
 * RecurringEventListener set through setListener. Each list position maps to one TYPE value, and
 * UNDETERMINED is never sent from here.
 */
package com.welnolix.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

public class EditRecurringEventDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private RecurringEventListener listener;

    public enum TYPE {
        UNDETERMINED, JUST_THIS_ONE, THIS_ONE_AND_FUTURE, FROM_THE_BEGINNING
    }

    public interface RecurringEventListener {
        public void editRecurring(TYPE type);
    }

    public void setListener(RecurringEventListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Details");
        builder.setAdapter(
                new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1,
                new String[]{"Alleen deze afspraak wijzigen", "Alle afspraken in de reeks wijzigen", "Deze en alle toekomstige afspraken wijzigen"}),
                this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The position i follows the order of the string array in onCreateDialog: 0 is
        // JUST_THIS_ONE, 1 is FROM_THE_BEGINNING and 2 is THIS_ONE_AND_FUTURE. Reordering either
        // place without the other would send the wrong type. With no listener set, a tap only
        // closes the dialog.
        if (listener != null) {
            if (i == 0) {
                listener.editRecurring(TYPE.JUST_THIS_ONE);
            }
            else if (i == 1) {
                listener.editRecurring(TYPE.FROM_THE_BEGINNING);
            }
            else if (i == 2) {
                listener.editRecurring(TYPE.THIS_ONE_AND_FUTURE);
            }
        }
    }
}
