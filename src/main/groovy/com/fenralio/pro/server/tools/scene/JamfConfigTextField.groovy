/*
 * Binds a JavaFX text field to one configuration setting identified by section and flag. The
 * constructor registers a save action that toggles the 'error' style class, and builds a deferred
 * observer that reports every value as a success. initField loads the stored value through
 * Context.runBackground, then sets the text through Context.runUpdate and attaches either the
 * config field itself (autosave) or the observer as the text listener. getValue blocks until any
 * pending load finishes.
 */
package com.fenralio.pro.server.tools.scene

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.models.DeferredObserver
import groovy.transform.CompileStatic
import javafx.beans.NamedArg
import javafx.scene.control.TextField

import java.util.concurrent.Future

@CompileStatic
class JamfConfigTextField extends TextField implements JamfConfigFieldFXML<String>{

    private static final String ERROR_CLASS = 'error'

    /**
     * The attached field logic controller
     */
    final JamfConfigField<String> jamfConfigField
    private Future initializing
    private boolean autoSave = true
    private DeferredObserver<String> observer

    /**
     * Drop through constructor for more complex settings
     *
     * @param jamfConfigField
     */
    protected JamfConfigTextField(final JamfConfigField<String> jamfConfigField) {
        this.jamfConfigField = jamfConfigField
        // On success the error class is removed; on failure it is added only if absent, so
        // repeated failures never stack duplicates.
        this.jamfConfigField.saveActions.add({ String msg, Boolean success ->
            styleClass.with {
                if (success) {
                    return remove(ERROR_CLASS)
                }
                if (!contains(ERROR_CLASS))
                    return add(ERROR_CLASS)
                return null

            }
        } as JamfConfigField.SaveAction)
        // Captured because inside the anonymous observer, this refers to the observer rather than
        // the field.
        final def controller = this
        observer = new DeferredObserver<String>(){
            @Override
            void changed(String value) {
                // Runs every save action with success true, so editing a non-autosave field clears
                // the error style.
                controller.jamfConfigField.saveActions.forEach({ JamfConfigField.SaveAction c -> c.accept(value, true) })
            }
        }

    }

    /**
     * Constructor for FXML based invocation
     *
     * @param section @NameArg Plist section
     * @param flag @NameArg Plist flag
     * @param auto @NameArg FXML support for autosave option
     */
    JamfConfigTextField(@NamedArg('section') final String section,
                    @NamedArg('flag') final String flag,
                    @NamedArg(defaultValue = 'true', value = 'auto') final String auto
    ) {
        this(new JamfConfigField<String>(section, flag))
        // Only "true" after trimming and ignoring case enables autosave: " TRUE " gives true,
        // "yes" gives false.
        autoSave = auto.trim().toLowerCase() == 'true'
        // A null or empty flag skips loading entirely.
        if (flag) initField()
    }

    /**
     * Sets the field tip
     *
     * @param newValue tip
     */
    @Override
    void setTip(String newValue) {
        jamfConfigField.setTooltip(newValue, this)
    }

    /**
     * Sets the value
     *
     * @param newValue
     */
    @Override
    void setValue(String newValue) {
        this.text = newValue
    }

    /**
     * Waits for a running initialization, then returns the text
     *
     * @return The text
     */
    @Override
    String getValue() {
        if(initializing) initializing.get()
        return getText()
    }

    @Override
    void initField() {
        // Removing first keeps a repeated initField from stacking listeners.
        textProperty().removeListener(autoSave? jamfConfigField: observer)

        initializing = Context.runBackground {
            String out = jamfConfigField.value
            // A value like "x <not configured>" becomes empty.
            if (out == null || out.endsWith('<not configured>')) out = ''
            if (out.startsWith('Error:')) {
                out = ''
                Context.runUpdate { disable = true }

            }
            Context.runUpdate { setText(out)
                // The listener is attached after setText, so the loaded value is not reported as
                // an edit.
                textProperty().addListener(autoSave? jamfConfigField: observer)
            }
        }

    }

}
