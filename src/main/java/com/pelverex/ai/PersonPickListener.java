/*
 * Dialog click handler for BloodPressureActivity's person picker: mode 0 selects a person, and any
 * other mode opens the management dialog. The same persons list that filled the dialog is kept
 * here, so which maps straight to an entry.
 */
package com.pelverex.ai;

import android.content.DialogInterface;

import com.pelverex.ai.model.TestPerson;

import java.util.List;
import java.util.UUID;

public final class PersonPickListener implements DialogInterface.OnClickListener {

    public final int                   mode;
    public final BloodPressureActivity activity;
    public final List            persons;

    public PersonPickListener(BloodPressureActivity ctx, List list, int mode) {
        this.mode = mode;
        this.activity = ctx;
        this.persons = list;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        List                  list = this.persons;
        BloodPressureActivity ctx = this.activity;
        switch (mode) {

        case 0: {
            BloodPressureActivity activity = ctx;
            UUID SERVICE_UUID5 = BloodPressureActivity.SERVICE_UUID;
            activity.getClass();

            // which is the tapped item index and must follow the order of persons; an index
            // outside the list throws.
            TestPerson p = (TestPerson) list.get(which);
            // All profile fields are copied from the chosen TestPerson onto the activity.
            activity.personId = p.getId();
            activity.personName = p.getName();
            activity.personGender = p.getGender();
            activity.personAge = p.getAge();
            activity.personHeight = p.getHeight();
            activity.personWeight = p.getWeight();
            // sessionId is cleared, so later use starts without the previous person's session.
            activity.tonguePhotoPath = null;

            // Runs only after every field is set, so both the label and the saved preferences see
            // the newly chosen person.
            activity.refreshPersonLabel();
            activity.saveLastPerson();
           }
            break;
        default: {
            BloodPressureActivity activity2 = ctx;
            UUID SERVICE_UUID4 = BloodPressureActivity.SERVICE_UUID;
            // which is ignored here; the whole list goes to the management dialog.
            activity2.showManagePersonsDialog(list);
           }
            break;
           
        }
       }
}
