/*
 * Shows a stored configuration value, named by section and flag, as an editable integer spinner
 * limited to 0 through Integer.MAX_VALUE. The FXML constructor builds the field, then loads it
 * through initField, which reads the value in the background and sets it on the update thread.
 * When auto saving is on, the field object itself is the spinner's value listener.
 */
package com.fenralio.pro.server.tools.scene

import com.fenralio.pro.server.tools.context.Context

import groovy.transform.CompileStatic

import javafx.beans.NamedArg
import javafx.scene.control.Spinner
import javafx.scene.control.SpinnerValueFactory

/**
 * This Config type displays as a spinner
 */
@CompileStatic
class JamfConfigSpinner extends Spinner<Integer> implements JamfConfigFieldFXML<Integer>  {


    protected JamfConfigSpinner(JamfConfigField<Integer> jamfConfigField) {
        this.jamfConfigField = jamfConfigField
        // Negative entries cannot be chosen; the lowest value is 0.
        SpinnerValueFactory.IntegerSpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE)
        this.setValueFactory(factory)
        this.setEditable(true)
        this.autoSave = true
    }

    JamfConfigSpinner(@NamedArg("section") String section,
                      @NamedArg("flag") String flag,
                      @NamedArg(value="auto", defaultValue = "true") String auto) {
        this(new JamfConfigField<Integer>(section, flag))
        // Trimmed and lowercased, so " TRUE " turns auto saving on and any other text turns it
        // off.
        autoSave = auto.trim().toLowerCase() == "true"

        // A null or empty flag skips loading, leaving the spinner at its initial value.
        if (flag) {
            initField()
        }
    }

    final JamfConfigField<Integer> jamfConfigField
    private boolean autoSave

    /**
     * Sets tip as the tooltip for this field
     */
    @Override
    void setTip(String newValue) {
        jamfConfigField.setTooltip(newValue, this)
    }

    /**
     * Passes the value on to the spinner's value factory, if there is one
     */
    @Override
    void setValue(Integer newValue) {
        getValueFactory()?.setValue(newValue)
    }

    /**
     * Loads the stored value in the background and shows it in the spinner;
     * a value that is not a number shows as 0
     */
    @Override
    void initField() {
        if (autoSave) {
            // Detaching first keeps the listener from being added twice on a repeated call.
            valueProperty().removeListener(jamfConfigField)
        }

        Context.runBackground({
            Integer out = 0
            try {
                // For example, "42" shows 42 and "abc" falls to 0.
                out = Integer.valueOf(jamfConfigField.getValue())
            } catch (NumberFormatException ignored) {
                out = 0
            }
            Context.runUpdate {
                getValueFactory()?.setValue(out)
                if (autoSave) {
                    // Attached only after the loaded value is set.
                    valueProperty().addListener(jamfConfigField)
                }
            }
        })

    }

}
