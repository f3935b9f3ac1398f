/*
 * Maps months onto a Swing slider, one position per month counted from January of the start year,
 * so position = (year − lowYear)·12 + month; getDate and getInt convert between the two.
 */
package org.garvivik.documents.graph;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;

public class DateSlider
{

    private JSlider slider = new JSlider(0,0);
    private int sliderLength;
    private int lowYear;
    private int highYear;

    /**
     * @param lohi two dates: lowest (first position) and highest (second position)
    */
    public DateSlider(Date[]lohi)
    {
        // Invalid input (null, fewer than two dates, a null date, or a start after the end) leaves
        // the empty JSlider(0,0) and zero length; equal dates are accepted.
        if (lohi==null)
            return;
        if (lohi.length<2)
            return;
        if ((lohi[0]==null)||(lohi[1]==null))
            return;
        if (!lohi[0].before(lohi[1])&&!lohi[0].equals(lohi[1]))
            return;

        setSliderLength(lohi[0],lohi[1]);
        // The knob starts at the last position.
        slider = new JSlider(JSlider.HORIZONTAL,0,sliderLength-1,sliderLength-1);
        slider.setLabelTable(getDictionary());
        slider.setMajorTickSpacing(12);
        slider.setMinorTickSpacing(1);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
    }

    private void setSliderLength(Date low, Date high) {
        Calendar clow = new GregorianCalendar();
        Calendar chigh = new GregorianCalendar();
        clow.setTime(low);
        chigh.setTime(high);
        lowYear = clow.get(Calendar.YEAR);
        highYear = chigh.get(Calendar.YEAR);
        // The range covers every month of both years plus January of the following year, so 2020
        // to 2020 gives 13 positions, 0 to 12.
        sliderLength = (highYear-lowYear+1)*12+1;
    }

    private Hashtable<Integer,JLabel> getDictionary() {
        Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();

        labels.put(0, new JLabel(String.valueOf(lowYear)));
        // With a 2019 start and a length of 25, the labels are 0→2019, 12→2020 and 24→2021.
        labels.put(sliderLength-1, new JLabel(String.valueOf(highYear+1)));

        int prevYear = lowYear;
        for (int i=12;i<sliderLength-1;i+=12) {
            labels.put(i, new JLabel(String.valueOf(prevYear+1)));
            prevYear++;
        }

        return labels;
    }

    public Date getDate(int sliderValue) {
        int day=1;
        // Calendar months are 0-based, so with lowYear 2020 the value 14 gives March 2021. The day
        // is 1, but the time of day stays at the current clock time.
        int month = sliderValue%12;
        int year = (sliderValue-month)/12+lowYear;
        Calendar cal = new GregorianCalendar();
        cal.set(year,month,day);
        return cal.getTime();
    }

    public int getInt(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        // Inverse of getDate that ignores the day; dates outside the range give values outside the
        // slider bounds, without clamping.
        return (year-lowYear)*12+month;
    }

    public int getSliderLenght() {
        return sliderLength;
    }

    public JSlider getSlider() {
        return slider;
    }
}
