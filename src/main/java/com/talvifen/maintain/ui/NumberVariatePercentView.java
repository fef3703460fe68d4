/*
 * Percentage stepper: a text field between a minus button and a plus button that move the value in
 * steps of 5. onClick parses the displayed text, changes it, writes it back clamped (at least 0
 * after minus, at most 100 after plus) and then reports to the listener. setControlMinus and
 * setControlPlus make the matching button do nothing. getNumber parses the same text, so callers
 * read whatever is currently displayed.
 */
package com.talvifen.maintain.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;

/**
 * @category 数字增减百分比View
 *
 */
public class NumberVariatePercentView extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    private TextView mNumberEdit;
    private NumberVariatePercentListener mNumberVariateListener;
    private boolean isDataSeting = false;
    private boolean mControlPlus = false;
    private boolean mControlMinus = false;

    public NumberVariatePercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public void setOnNumberVariateListener(NumberVariatePercentListener listener) {
        mNumberVariateListener = listener;
    }

    /**
     * Empty or non-numeric text yields 0, because the parse error is caught and number keeps its
     * default.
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
     * Writes the text directly; the listener is not notified of this change.
     */
    public void setNumber(int number) {
        isDataSeting = true;
        mNumberEdit.setText(number + "");
    }
    
    public void setControlPlus(boolean ifControlPlus){
    	mControlPlus = ifControlPlus;
    }
    public void setControlMinus(boolean ifControlMinus){
    	mControlMinus = ifControlMinus;
    }

    private void initView() {
        // The inflated layout is added as a child of this LinearLayout, and its two buttons route
        // clicks to onClick.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_number_varivate_percent, null);
        mNumberEdit = (TextView) view.findViewById(R.id.et_number);
        view.findViewById(R.id.btn_minus).setOnClickListener(this);
        view.findViewById(R.id.btn_add).setOnClickListener(this);
        addView(view);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_minus:
        	// While mControlMinus is true, a minus click changes nothing and calls no listener.
        	if(mControlMinus){
        		
        	}else{
        		String numStr = mNumberEdit.getText().toString();
                int number = 0;
                try {
                    number = Integer.parseInt(numStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Example: 3 becomes -2, the field shows "0", and onValueChanged receives lessOne
                // true with num -2, the unclamped value.
                number -= 5;
                if (number > 0) {
                    mNumberEdit.setText(number + "");
                } else {
                    mNumberEdit.setText("0");
                }
                if (mNumberVariateListener != null) {
                    mNumberVariateListener.onValueChanged(number < 1, this, number);
                }
        	}
            
            break;
        case R.id.btn_add:
        	if(mControlPlus){
        		
        	}else{
        		String numStr = mNumberEdit.getText().toString();
                int number = 0;
                try {
                    number = Integer.parseInt(numStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Example: 97 becomes 102 and is shown as "100"; unparseable text counts as 0 and
                // becomes 5.
                number += 5;
                System.out.println("number=="+number);
                if (number > 0) {
                	if(number>=100)
                		mNumberEdit.setText("100");
                	else
                		mNumberEdit.setText(number + "");
                }
                // Called after every unblocked plus click, whether or not the value was capped.
                if (mNumberVariateListener != null) {
                    mNumberVariateListener.onAdd(this);
                }
        	}
            
            break;
        default:
            break;
        }
    }

    /**
     * onValueChanged follows each minus click, with lessOne true when the new value is below 1;
     * onAdd follows each plus click.
     */
    public interface NumberVariatePercentListener {

        public void onValueChanged(boolean lessOne, View v, int num);
        public void onAdd(View view);
    }
}
