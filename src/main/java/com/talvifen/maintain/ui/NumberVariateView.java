/*
 * Integer stepper around an editable field: the minus and plus buttons change the value by 1, and
 * typed edits are reported through a text watcher. Button presses write new text into the field,
 * which fires the watcher, so onValueChanged is reported for them too. setNumber sets isDataSeting
 * so that its own change is skipped once. Before the plus button writes a value, it runs the
 * candidate text through the field's input filters, such as the length limit from setMaxLength.
 */
package com.talvifen.maintain.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;

/**
 * @category 数字增减量View
 *
 */
public class NumberVariateView extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    private EditText mNumberEdit;
    private NumberVariateListener mNumberVariateListener;
    // set while the text is changed by setNumber, so the watcher does not report it
    private boolean isDataSeting = false;

    public NumberVariateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public void setOnNumberVariateListener(NumberVariateListener listener) {
        mNumberVariateListener = listener;
    }
    
    /**
     * Replaces all existing filters with one length limit; with length 2, for example, the plus
     * button stops at 99.
     */
    public void setMaxLength(int length)
    {
    	mNumberEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });  
    }

    /**
     * Empty or non-numeric text yields 0.
     */
    public int getNumber() {
        String numStr = mNumberEdit.getText().toString().trim();
        int number = 0;
        if (!AppUtils.isEmpty(numStr)) {
            try {
                number = Integer.parseInt(numStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return number;
    }

    /**
     * The flag makes the next afterTextChanged return early, so only user and button edits reach
     * onValueChanged.
     */
    public void setNumber(int number) {
        isDataSeting = true;
        mNumberEdit.setText(number + "");
    }

    private void initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_number_variate, null);
        mNumberEdit = (EditText) view.findViewById(R.id.et_number);
        view.findViewById(R.id.btn_minus).setOnClickListener(this);
        view.findViewById(R.id.btn_add).setOnClickListener(this);
        addView(view);
        mNumberEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Consumes the flag set by setNumber and resets it, so the following change is
                // reported normally.
                if (isDataSeting){
                    isDataSeting = false;
                    return;
                }
                String numStr = mNumberEdit.getText().toString();
                int number = 0;
                // Trimmed only for the emptiness check; the untrimmed text is parsed, so " 5"
                // fails to parse and is reported as 0.
                if (!AppUtils.isEmpty(numStr.trim())) {
                    try {
                        number = Integer.parseInt(numStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (mNumberVariateListener != null) {
                    mNumberVariateListener.onValueChanged(number);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_minus:
            String numStr = mNumberEdit.getText().toString();
            int number = 0;
            try {
                number = Integer.parseInt(numStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: from 5 the text becomes "4" and onLimitReached gets false; from 1 the value
            // becomes 0, the text stays "1", and the flag is true.
            number--;
            if (number > 0) {
                mNumberEdit.setText(number + "");
            }
            if (mNumberVariateListener != null) {
                mNumberVariateListener.onLimitReached(number < 1);
            }
            break;
        case R.id.btn_add:
            String numStr1 = mNumberEdit.getText().toString();
            int number1 = 0;
            try {
                number1 = Integer.parseInt(numStr1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            number1++;
            // The text is written only when the value is positive and passes every filter; onAdd
            // is called even when the value is rejected.
            if (number1 > 0 && fitsFilters(number1 + "")) {
                mNumberEdit.setText(number1 + "");
            }
            if (mNumberVariateListener != null) {
                mNumberVariateListener.onAdd();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Feeds the text through each filter as if it were the whole new content of an empty field; a
     * non-null return means the filter would alter it, so the text does not fit.
     */
    private boolean fitsFilters(String text) {
        Spanned empty = new SpannableString("");
        for (InputFilter filter : mNumberEdit.getFilters()) {
            if (filter.filter(text, 0, text.length(), empty, 0, 0) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * onValueChanged reports text changes not made by setNumber; onLimitReached follows each minus
     * press, with true when the new value is below 1; onAdd follows each plus press.
     */
    public interface NumberVariateListener {

        public void onValueChanged(int num);

        public void onLimitReached(boolean lessOne);

        public void onAdd();
    }
}
