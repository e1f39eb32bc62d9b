package com.cisco.android.reference.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cisco.android.megacable.R;
import com.cisco.android.reference.helper.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Dialog that keeps the chosen date and time as five int fields and passes them to DateListener
 * when Done is pressed.
 */
public class DateTimePickerFragment extends DialogFragment
{
    private DateListener m_listener;
    private int m_year    = 0;
    private int m_month   = 0;
    private int m_day     = 0;
    private int m_hour    = 0;
    private int m_minute  = 0;
    private DatePicker m_datePicker;
    
    /**
     * Start from the current moment so the fields hold a valid value even if setDateTime is never
     * called.
     */
    public DateTimePickerFragment()
    {
        setDateTime(new GregorianCalendar());
    }

    public interface DateListener
    {
        void onDateSelected(Date d);
    }
    
    public static void showWithDate(Date date,
                                    FragmentActivity activity,
                                    DateListener listener)
    {
        DateTimePickerFragment fragment = new DateTimePickerFragment();
        if (date != null)
        {
            fragment.setDateTime(date);
        }
        else
        {
            Calendar cal = Calendar.getInstance();
            
            //round the time down to the last full 1/2 hour
            int minutes = cal.get(Calendar.MINUTE);
            // This is the minutes past the last half hour. For example, 10:47 gives 17, so the
            // time becomes 10:30, and 10:12 becomes 10:00. Only the minute is kept later, so
            // seconds do not matter here.
            int minutesPastHalfHour = minutes % 30;
            
            cal.add(Calendar.MINUTE, -minutesPastHalfHour);
            fragment.setDateTime(cal);
        }
        fragment.setDateListener(listener);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        fragment.show(transaction, "DateTimePicker");
        
    }
    
    public void setDateListener(DateListener listener)
    {
        m_listener = listener;
    }
    
    public void setDateTime(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        
        setDateTime(calendar);
    }
    
    /*
     * Set the Year, month, day, hour, and minute from the 
     * specified calendar.
     */
    public void setDateTime(Calendar cal)
    {
        m_year   = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero based (January is 0). It is stored as is, so it can go straight
        // back into GregorianCalendar and Calendar.set.
        m_month  = cal.get(Calendar.MONTH);
        m_day    = cal.get(Calendar.DAY_OF_MONTH);
        m_hour   = cal.get(Calendar.HOUR_OF_DAY);
        m_minute = cal.get(Calendar.MINUTE);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        View ret                = inflater.inflate(R.layout.date_time_picker, container, false);
        
        setCancelable(true);
        
        Button cancelButton     = (Button) ret.findViewById(R.id.cancel_button);
        Button doneButton       = (Button) ret.findViewById(R.id.done_button);
        
        m_datePicker = (DatePicker) ret.findViewById(R.id.datePicker);
        
        // when the user touches/adjusts, then derive a calendar from it, and overwrite the fields for year, month day, hour, and min
    
        m_datePicker.setOnTimeChangedListener( new DatePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeDecided( Calendar cal )
            {
                // Every adjustment overwrites the fields, so Done reports the last value the
                // picker sent.
                setDateTime(cal);
            }
        });
        
        // Seed the picker from the fields set before the view was created.
        m_datePicker.initializeWithTime(new GregorianCalendar(m_year, m_month, m_day, m_hour, m_minute));
        
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) 
            {
                dismiss();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) 
            {
                dismiss();
                
                Calendar calendar = Calendar.getInstance();
                // Only the year through the minute are set, so the result keeps the seconds and
                // milliseconds of the moment Done was pressed.
                calendar.set(m_year, m_month, m_day, m_hour, m_minute);
                // The listener must be set before Done is pressed. showWithDate always sets it
                // before showing, and the retained instance keeps it across rotation.
                m_listener.onDateSelected(calendar.getTime());
            }
        });
        
        return ret;
    }

    @Override
    public void onDestroyView()
    {
        // On rotation the retained dialog is only closed while its view is rebuilt. Its dismiss
        // message, which would arrive after the new dialog starts, must not remove the fragment.
        if (getDialog() != null)
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstances)
    {
        super.onCreate(savedInstances);
        // Kept across rotation, so the listener and the chosen fields stay with the dialog.
        setRetainInstance(true);
 
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }
}
