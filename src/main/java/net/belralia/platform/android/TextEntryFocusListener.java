/*
 * Attached to the form's editors. When an editor gains focus, the listener reads its input type
 * and enables or disables the contact button. Losing focus changes nothing, so the next editor to
 * gain focus decides the button's state.
 */
package net.belralia.platform.android;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * Enables the contact button while a phone or e-mail editor has the focus, the editors the button
 * can fill (the same tests as TextEntryActivity.onClick).
 */
final class TextEntryFocusListener implements View.OnFocusChangeListener {

    private TextEntryActivity activity;

    TextEntryFocusListener(final TextEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        if (hasFocus && this.activity.pickContactButton != null) {
            final int type = ((EditText) view).getInputType();
            // For phone, the whole input type must match, so a phone type with extra flags does
            // not count. For e-mail, only the class and variation bits are compared, so other
            // flags still match.
            this.activity.pickContactButton.setEnabled(type == InputType.TYPE_CLASS_PHONE
                    || (type & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION))
                    == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
        }
    }
}
