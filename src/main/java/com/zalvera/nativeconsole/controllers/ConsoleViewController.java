/*
 * Connects the console view's buttons and filter controls to a Console. bindView looks up each
 * control under the given root and attaches listeners. Hide and clear call straight through. The
 * three type checkboxes and the text field all share one routine that sends the complete filter
 * state to the console.
 */
package com.zalvera.nativeconsole.controllers;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zalvera.nativeconsole.Console;
import com.zalvera.nativeconsole.R;
import com.zalvera.nativeconsole.ui.UIUtils;

/**
 * Binds the log view's own controls to the console: hide, clear, and the filter.
 */
public class ConsoleViewController {
    /**
     * Receives every hide, clear and filter action from the bound view.
     */
    private final Console mConsole;

    public ConsoleViewController(Console console) {
        mConsole = console;
    }

    /**
     * Each id must exist under viewRoot, or UIUtils throws with the id in hex. The filter ids must
     * also be a CheckBox or an EditText, or the casts fail. Call this once per root: the listeners
     * set with setOn...Listener replace earlier ones, but addTextChangedListener adds another
     * watcher each time.
     */
    public void bindView(ViewGroup viewRoot) {
        UIUtils.findViewById(viewRoot, R.id.native_console_button_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConsole.hide();
            }
        });
        UIUtils.findViewById(viewRoot, R.id.native_console_button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConsole.clear();
            }
        });

        final CheckBox logs = (CheckBox) UIUtils.findViewById(viewRoot, R.id.native_console_filter_logs);
        final CheckBox warnings = (CheckBox) UIUtils.findViewById(viewRoot, R.id.native_console_filter_warnings);
        final CheckBox errors = (CheckBox) UIUtils.findViewById(viewRoot, R.id.native_console_filter_errors);
        final EditText text = (EditText) UIUtils.findViewById(viewRoot, R.id.native_console_filter_text);
        // Reads all four controls on every change. A single toggle therefore still sends the whole
        // filter, never just the control that changed.
        final Runnable applyFilter = new Runnable() {
            @Override
            public void run() {
                mConsole.setFilter(logs.isChecked(), warnings.isChecked(), errors.isChecked(), text.getText().toString());
            }
        };
        // One listener instance is shared by the three checkboxes, since each of them triggers the
        // same full refresh.
        CompoundButton.OnCheckedChangeListener onChecked = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyFilter.run();
            }
        };
        logs.setOnCheckedChangeListener(onChecked);
        warnings.setOnCheckedChangeListener(onChecked);
        errors.setOnCheckedChangeListener(onChecked);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged runs once per edit, after the field holds the new text, so
                // getText() already sees the change.
                applyFilter.run();
            }
        });
    }
}
