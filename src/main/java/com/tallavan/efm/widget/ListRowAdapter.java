/*
 * Binds a list of form rows to Android list item views, picking a layout and widget from each
 * row's type: headers, checkboxes, spinners, text fields, read-only text, and value-plus-button
 * rows for dates and longer notes. getView builds a view and its holder once per recycled view,
 * then on every call writes the row's label and value into the widgets. Widget listeners write
 * user edits back into the row through onListChildChanged, while button taps and field focus go to
 * onListChildClicked, which opens the date dialog or the notes loader on the hosting activity. The
 * mBroadcasting flag keeps programmatic widget updates from being copied back into the rows.
 */
package com.tallavan.efm.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallavan.efm.R;
import com.tallavan.efm.util.Tools;

import java.util.List;

public class ListRowAdapter extends BaseEfficientAdapter<ListRow>
{
    public ListRowAdapter(Activity context)
    {
        super(context);
    }

    public ListRowAdapter(Activity context, List<ListRow> rows)
    {
        super(context, rows);
    }

    /**
     * Stores an index that is not used for layout; it is passed to FormActivity.loadMoreNotes
     * together with the row position when a more-input row is tapped.
     */
    public void setIndex(int index)
    {
        mIndex = index;
    }

    public int getIndex()
    {
        return mIndex;
    }

    /**
     * One view type per ListRow.Type constant, so the list only hands getView a recycled view that
     * was inflated for the same row type, which is what makes the holder casts in getView hold.
     */
    public int getViewTypeCount()
    {
        return ListRow.Type.values().length;
    }

    /**
     * The enum ordinal serves as the view type id, so it always lies in 0 to getViewTypeCount() -
     * 1.
     */
    public int getItemViewType(int position)
    {
        ListRow lr = rows.get(position);
        return lr.getType().ordinal();
    }

    /**
     * Copies the current state of a row's widget into its ListRow value. Both the widget class and
     * the row type must match before anything is written; any other pairing leaves the row
     * unchanged.
     */
    protected void onListChildChanged(int position, View child)
    {
        ListRow lr = rows.get(position);

        if (child instanceof CheckBox)
        {
            CheckBox cb = (CheckBox) child;
            if (lr.getType() == ListRow.Type.BOOLEAN)
            {
                lr.setValue(cb.isChecked() ? Boolean.TRUE : Boolean.FALSE);
            }
        }
        else if (child instanceof Spinner)
        {
            Spinner spinner = (Spinner) child;
            // A combo row keeps its ComboData object; only its selected index is replaced, so the
            // choices resource id stays as set.
            if (lr.getType() == ListRow.Type.COMBO)
            {
                ((ComboData) lr.getValue()).selChoice = spinner.getSelectedItemPosition();
            }
        }
        else if (child instanceof EditText)
        {
            EditText edit = (EditText) child;
            if (lr.getType().isEdit())
            {
                // Edit rows of every kind, numeric ones included, store the raw text as a String,
                // so an EDIT_INT value typed as "42" is kept as "42", not as an Integer.
                lr.setValue(edit.getText().toString());
            }
        }
        else
        {
            // Any other widget is treated as a TextView; only a MORE_INPUT row takes its text as
            // the new value.
            if (lr.getType() == ListRow.Type.MORE_INPUT)
            {
                lr.setValue(((TextView) child).getText().toString());
            }
        }
    }

    /**
     * Handles taps on a row's button. Date rows open the activity's date dialog, and more-input
     * rows ask a FormActivity host to load further notes; other row types fall through with no
     * effect.
     */
    protected void onListChildClicked(int position, View child)
    {
        ListRow lr = rows.get(position);

        if (lr.getType() == ListRow.Type.INPUT_DATE || lr.getType() == ListRow.Type.INPUT_DATE_TIME)
        {
            Bundle b = new Bundle();

            b.putString(FormActivity.DLG_PARAM_PROMPT, lr.getLabel());
            // The row value must be a non-null Long of milliseconds here, because putLong unboxes
            // it.
            b.putLong(FormActivity.DLG_PARAM_DATE, (Long) lr.getValue());
            // The row index goes into the bundle so the dialog's result can be written back to the
            // same row.
            b.putInt(FormActivity.DLG_PARAM_ROW_INDEX, position);
            b.putBoolean(FormActivity.DLG_PARAM_USE_TIME, lr.getType() == ListRow.Type.INPUT_DATE_TIME);

            context.showDialog(FormActivity.DIALOG_DATE, b);
        }
        else if (lr.getType() == ListRow.Type.MORE_INPUT)
        {
            // The notes loader exists only on FormActivity, so another host activity gets no
            // response to the tap.
            if (context instanceof FormActivity)
            {
                FormActivity fa = (FormActivity) context;
                fa.loadMoreNotes((String) lr.getValue(), mIndex, position);
            }
        }
    }

    /**
     * Builds a view only when none is recycled, then binds the row's data on every call. Listeners
     * are attached once at build time and read holder.position when they fire, so a recycled view
     * always reports the row it currently shows.
     */
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        View v;

        ListRow lr = get(position);

        // A new view is inflated with its holder stored as the tag; a recycled view already
        // carries a holder of the right class because view types follow row types.
        if (null == convertView)
        {
            switch (lr.getType())
            {
                case HEADER:
                {
                    v = layoutInflater.inflate(R.layout.list_row_header, null);

                    HeaderViewHolder holder = new HeaderViewHolder();
                    holder.labelView = (TextView) v.findViewById(R.id.rowLabel);
                    v.setTag(holder);
                }
                break;

                case BOOLEAN:
                {
                    v = layoutInflater.inflate(R.layout.list_row_boolean, null);

                    final CheckBoxViewHolder holder = new CheckBoxViewHolder();
                    holder.labelView = (TextView) v.findViewById(R.id.rowLabel);
                    holder.checkBoxView = (CheckBox) v.findViewById(R.id.rowValue);
                    holder.checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            // Skipped while getView itself sets the checkbox, so binding a
                            // recycled view never writes a stale state into the row.
                            if (!mBroadcasting)
                                onListChildChanged(holder.position, holder.checkBoxView);
                        }
                    });
                    v.setTag(holder);
                }
                break;

                case COMBO:
                {
                    v = layoutInflater.inflate(R.layout.list_row_combo, null);
                    final ComboViewHolder holder = new ComboViewHolder();
                    holder.labelView = (TextView) v.findViewById(R.id.rowLabel);
                    holder.spinnerView = (Spinner) v.findViewById(R.id.rowValue);
                    
            		// The spinner's adapter starts empty here; its items come from the row's
            		// ComboData each time the row is bound.
            		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
            				parent.getContext(), android.R.layout.simple_spinner_item);
            		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    holder.spinnerView.setAdapter(adapter);
                    
                    holder.spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                            if (!mBroadcasting)
                                onListChildChanged(holder.position, holder.spinnerView);
                        }

                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }

                    });
                    v.setTag(holder);
                }
                break;

                case MORE_INPUT:
                case INPUT_DATE:
                case INPUT_DATE_TIME:
                {
                    // The three button types share one holder class and differ only in layout:
                    // date types use the date layout, MORE_INPUT uses the notes layout.
                    if (lr.getType().isDateType())
                        v = layoutInflater.inflate(R.layout.list_row_date, null);
                    else
                        v = layoutInflater.inflate(R.layout.list_row_more_input, null);

                    final InputBtnViewHolder holder = new InputBtnViewHolder();
                    holder.labelView = (TextView) v.findViewById(R.id.rowLabel);
                    holder.valueView = (TextView) v.findViewById(R.id.rowValue);
                    holder.btnView = (ImageButton) v.findViewById(R.id.rowButton);

                    holder.btnView.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            onListChildClicked(holder.position, holder.btnView);
                        }
                    });
                    v.setTag(holder);
                }
                break;

                case EDIT:
                case EDIT_PROPER:
                case EDIT_INT:
                case EDIT_FLOAT:
                case EDIT_PHONE:
                {
                    v = layoutInflater.inflate(R.layout.list_row_edit, null);

                    final EditViewHolder holder = new EditViewHolder();
                    holder.labelView = (TextView) v.findViewById(R.id.rowLabel);
                    holder.valueView = (EditText) v.findViewById(R.id.rowValue);
                    // Focusing a field is passed on as a click, so a field gains the same tap
                    // handling as a button row.
                    holder.valueView.setOnFocusChangeListener(new View.OnFocusChangeListener()
                    {
                        public void onFocusChange(View v, boolean hasFocus)
                        {
                            if (hasFocus)
                                onListChildClicked(holder.position, holder.valueView);
                        }
                    });

                    // Picks the soft keyboard from the row type, for example EDIT_FLOAT allows
                    // digits with a decimal point and EDIT_PROPER capitalises each word.
                    if (lr.getType() == ListRow.Type.EDIT_INT)
                        holder.valueView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    else if (lr.getType() == ListRow.Type.EDIT_FLOAT)
                        holder.valueView.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    else if (lr.getType() == ListRow.Type.EDIT_PHONE)
                        holder.valueView.setInputType(InputType.TYPE_CLASS_PHONE);
                    else if (lr.getType() == ListRow.Type.EDIT)
                        holder.valueView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
                    else if (lr.getType() == ListRow.Type.EDIT_PROPER)
                        holder.valueView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);

                    holder.valueView.addTextChangedListener(new TextWatcher()
                    {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count)
                        {
                            if (!mBroadcasting)
                                onListChildChanged(holder.position, holder.valueView);
                        }

                        public void afterTextChanged(Editable s)
                        {
                        }

                    });
                    v.setTag(holder);
                }
                break;

                case TEXT:
                {
                    v = layoutInflater.inflate(R.layout.list_row_text, null);
                    TextViewHolder holder = new TextViewHolder();
                    holder.labelView = (TextView) v.findViewById(R.id.rowLabel);
                    holder.valueView = (TextView) v.findViewById(R.id.rowValue);
                    v.setTag(holder);
                }
                break;

                case TEXT_LONG:
                {
                    v = layoutInflater.inflate(R.layout.list_row_text_long, null);
                    TextLongViewHolder holder = new TextLongViewHolder();
                    holder.labelView = (TextView) v.findViewById(R.id.rowLabel);
                    v.setTag(holder);
                }
                break;

                // A type with no layout here is logged and gives a null view instead of throwing.
                default:
                    Tools.log(LOG_TAG, "Unhandled row type: " + lr.getType());
                    return null;
            }
        }
        else
        {
            v = convertView;
        }

        // Binding step, run for new and recycled views alike; it uses the row type again to pick
        // the holder class from the tag.
        switch (lr.getType())
        {
            case HEADER:
            {
                HeaderViewHolder holder = (HeaderViewHolder) v.getTag();
                holder.labelView.setText(lr.getLabel());
            }
            break;

            case BOOLEAN:
            {
                Boolean value = (Boolean) lr.getValue();
                CheckBoxViewHolder holder = (CheckBoxViewHolder) v.getTag();
                // Updated on each bind because a recycled view may have shown another row before.
                holder.position = position;
                holder.labelView.setText(lr.getLabel());
                // Raised around setChecked so the change listener does not treat this update as
                // user input; a null value shows as unchecked.
                mBroadcasting = true;
                holder.checkBoxView.setChecked(value != null && value.booleanValue());
                mBroadcasting = false;
            }
            break;

            case COMBO:
            {
                ComboData value = (ComboData) lr.getValue();
                ComboViewHolder holder = (ComboViewHolder) v.getTag();
                holder.position = position;
                holder.labelView.setText(lr.getLabel());
                mBroadcasting = true;
                holder.spinnerView.setPrompt(lr.getLabel());
                               	
                // The spinner items are rebuilt from the row's string array on every bind, since a
                // recycled spinner may still hold another combo's choices.
                ArrayAdapter<CharSequence> comboAdapter = (ArrayAdapter<CharSequence>) holder.spinnerView.getAdapter();
                comboAdapter.clear();
                String[] comboItems = parent.getResources().getStringArray(value.choicesResId);
                for (int i = 0; i < comboItems.length; i++)
            		comboAdapter.add(comboItems[i]);
                
                // Selects by index into the string array; with choices "Low, Mid, High" and
                // selChoice 1 the spinner shows "Mid".
                holder.spinnerView.setSelection(value.selChoice);
                mBroadcasting = false;
            }
            break;

            case MORE_INPUT:
            case INPUT_DATE:
            case INPUT_DATE_TIME:
            {
                Object value = lr.getValue();

                InputBtnViewHolder holder = (InputBtnViewHolder) v.getTag();
                holder.position = position;
                holder.labelView.setText(lr.getLabel());
                // Shows an empty string for a null value, the text of a MORE_INPUT value, or a
                // date formatted by Tools.formatDateLocal, with time included only for
                // INPUT_DATE_TIME.
                holder.valueView.setText(
                        (value == null) ? "" : (lr.getType() == ListRow.Type.MORE_INPUT) ? value.toString() : Tools.formatDateLocal(
                                (Long) value, lr.getType() == ListRow.Type.INPUT_DATE_TIME));
            }
            break;

            case EDIT:
            case EDIT_PROPER:
            case EDIT_INT:
            case EDIT_FLOAT:
            case EDIT_PHONE:
            {
                Object value = lr.getValue();
                // The label may carry a hint after a '|': "Name|Full name" gives label "Name" and
                // hint "Full name"; "Name" alone gives an empty hint.
                String[] vals = lr.getLabel().split("\\|");

                EditViewHolder holder = (EditViewHolder) v.getTag();
                holder.position = position;
                holder.labelView.setText(vals[0]);
                holder.valueView.setHint((vals.length > 1) ? vals[1] : "");
                mBroadcasting = true;
                // setText fires the text watcher, so the flag keeps this bind from writing the
                // value back into the row.
                holder.valueView.setText((value == null) ? "" : value.toString());
                mBroadcasting = false;
            }
            break;

            case TEXT:
            {
                Object value = lr.getValue();
                TextViewHolder holder = (TextViewHolder) v.getTag();
                holder.labelView.setText(lr.getLabel());
                holder.valueView.setText((value == null) ? "" : value.toString());
            }
            break;

            case TEXT_LONG:
            {
                TextLongViewHolder holder = (TextLongViewHolder) v.getTag();
                holder.labelView.setText(lr.getLabel());
            }
            break;
        }

        return v;
    }

    /**
     * Empties the shared row list and tells the attached list to redraw with no items.
     */
    public void clearData()
    {
        rows.clear();
        notifyDataSetChanged();
    }

    /*
     * ViewHolder pattern
     */
    static class HeaderViewHolder
    {
        TextView labelView;
    }

    static class CheckBoxViewHolder
    {
        TextView labelView;
        CheckBox checkBoxView;
        int position;
    }

    static class ComboViewHolder
    {
        TextView labelView;
        Spinner spinnerView;
        int position;
    }

    static class TextViewHolder
    {
        TextView labelView;
        TextView valueView;
    }

    static class TextLongViewHolder
    {
        TextView labelView;
    }

    static class EditViewHolder
    {
        TextView labelView;
        EditText valueView;
        int position;
    }

    public static class InputBtnViewHolder
    {
        public TextView labelView;
        public TextView valueView;
        public ImageButton btnView;
        public int position;
    }

    /**
     * Value of a COMBO row: a string-array resource id for the choices and the selected index into
     * that array.
     */
    public static class ComboData
    {
        int choicesResId;
        int selChoice;

        public ComboData(int choicesResId, int selChoice)
        {
            this.choicesResId = choicesResId;
            this.selChoice = selChoice;
        }

        /**
         * Yields the selected index as text, so a selection of 2 reads "2", not the choice label.
         */
        public String toString()
        {
            return String.valueOf(selChoice);
        }
        
        /**
         * Looks up the selected label from the resource array; selChoice must be a valid index
         * into that array.
         */
        public String getSelText(Context cx)
        {
        	String[] arr = cx.getResources().getStringArray(choicesResId);
        	return arr[selChoice];
        }
    }

    private static final String LOG_TAG = "ListRowAdapter";
    /**
     * True only while getView is writing values into widgets; change listeners check it so those
     * writes are not copied back into the rows.
     */
    protected boolean mBroadcasting = false;
    /**
     * Defaults to 0 until setIndex is called.
     */
    protected int mIndex = 0;
}
