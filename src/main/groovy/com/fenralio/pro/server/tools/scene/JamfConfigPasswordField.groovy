/*
 * A JavaFX password field tied to one section and flag of the jamf config, whose value is read off
 * the UI thread. The constructor registers a save action that adds or removes the "error" style
 * class, and builds an observer that reports success to every save action. initField loads the
 * value in the background, then sets the text and attaches either the config field or that
 * observer as the text listener, depending on autoSave. getValue waits for any pending load.
 */
package com.fenralio.pro.server.tools.scene

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.models.DeferredObserver

import java.util.concurrent.Future

import javafx.beans.NamedArg
import javafx.scene.control.PasswordField

/**
 * A password field that is bound to the jamf config file and loads its value on a background thread.
 * By default, this will automatically save the value to the jamf config file.
 */
class JamfConfigPasswordField extends PasswordField implements JamfConfigFieldFXML<String> {
    private static final String ERROR_CLASS = "error"
    private final JamfConfigField<String> jamfConfigField
    private Future initializing
    private boolean autoSave
    private DeferredObserver<String> observer
    protected JamfConfigPasswordField(JamfConfigField<String> jamfConfigField) {
        autoSave = true
        this.jamfConfigField = jamfConfigField
        // add saveAction that marks the field with the error style class when saving fails
        this.jamfConfigField.saveActions.add({String v, Boolean ok -> ok ? styleClass.remove(ERROR_CLASS) : !styleClass.contains(ERROR_CLASS) && styleClass.add(ERROR_CLASS) } as JamfConfigField.SaveAction<String>)
        // Local reference the anonymous observer uses to reach this field's config binding.
        JamfConfigPasswordField controller = this
        observer = new DeferredObserver<String>(){
            @Override
            void changed(String fvalue) {
                // Passes ok=true to every save action, so the error style class is removed.
                controller.jamfConfigField.saveActions.forEach { JamfConfigField.SaveAction<String> c -> c.accept(fvalue, true) }
            }
        }
    }
    /**
     * Create a new {@link JamfConfigPasswordField} bound to the given section and flag of the jamf config file.
     *
     * @param section       the section of the jamf config file
     * @param flag          the flag to modify
     * @param auto          whether the field should be automatically saved as the text is modified, defaults to "true".
     */
    JamfConfigPasswordField(@NamedArg("section") String section, @NamedArg("flag") String flag, @NamedArg(value = "auto", defaultValue = "true") String auto) {
        this(new JamfConfigField<String>(section, flag) )
        // Trimmed and case-insensitive, so " TRUE " enables auto-save and "yes" disables it.
        autoSave = auto.trim().toLowerCase() == "true"
        // A null or empty flag skips loading entirely.
        if (flag) initField()
    }
    @Override
    void setTip(String newTip) {
        jamfConfigField.setTooltip(newTip, this)
    }
    @Override
    void setValue(String newValue) {
        text = newValue
    }
    @Override
    String getValue() {
        // Blocks until the background load finishes, so callers get the loaded text rather than
        // the initial empty one.
        if (initializing != null) initializing.get()
        text
    }
    @Override
    JamfConfigField<String> getJamfConfigField() {
        return jamfConfigField
    }
    /**
     * Loads the value in the background, then sets the text and attaches the save listener on the FX thread.
     */
    void initField() {
        // Detaches a listener left by an earlier call so repeated calls do not stack listeners.
        textProperty().removeListener(autoSave ? jamfConfigField : observer)
        initializing = Context.runBackground(){
            String fvalue = jamfConfigField.value
            if(fvalue == null || fvalue.endsWith("<not configured>")) fvalue = ""
            // Error values are hidden and the field is disabled.
            if(fvalue.startsWith("Error:")) {
                fvalue = ""
                Context.runUpdate { disable = true }
            }
            Context.runUpdate(){
                text = fvalue
                // Attached only after the text is set, so loading the value does not itself
                // trigger a save.
                textProperty().addListener(autoSave ? jamfConfigField : observer)
            }
        }
    }
}
