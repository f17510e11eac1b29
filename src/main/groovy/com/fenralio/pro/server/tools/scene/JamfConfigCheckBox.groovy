/*
 * A JavaFX check box tied to one config flag. The FXML constructor builds a config field and, when
 * a flag is given, loads its current value on a background task through Context.runBackground.
 * getValue waits for that load, so callers never read the box before it is filled. Firing the box
 * either calls save() or, with auto off, only tells the field's save actions the new value.
 */
package com.fenralio.pro.server.tools.scene

import com.fenralio.pro.server.tools.context.Context

import java.util.concurrent.Future

import javafx.beans.NamedArg
import javafx.scene.control.CheckBox

/**
 * CheckBox that is wired to jamfpro config field
 */
class JamfConfigCheckBox extends CheckBox implements JamfConfigFieldFXML<Boolean> {
	final private JamfConfigField jamfConfigField
	private Future initializing
	private boolean autoSave = true

	protected JamfConfigCheckBox(JamfConfigField<Boolean> jamfConfigField) {
		this.jamfConfigField = jamfConfigField
	}

	JamfConfigCheckBox(@NamedArg("section") String section, @NamedArg("flag") String flag,
								   @NamedArg(value = "auto", defaultValue = "true") String auto) {
		this(new JamfConfigField<Boolean>(section, flag))
		// Any other text turns auto-saving off; case and surrounding spaces are ignored, so " TRUE
		// " keeps it on.
		this.autoSave = auto.trim().toLowerCase() == "true"
		if (flag) this.initField()
	}

	@Override
	void setTip(String newValue) {
		jamfConfigField.setTooltip(newValue, this)
	}

	@Override
	void setValue(Boolean newValue) {
		this.setSelected(newValue)
	}

	@Override
	Boolean getValue() {
		// Blocks until the background load has set the box.
		if (initializing != null) initializing.get()
		return this.isSelected()
	}

	@Override
	void initField() {
		initializing = Context.runBackground {
			String value = jamfConfigField.getValue()
			boolean v = false
			// Only the exact strings "true" and "ON" select the box; any other output leaves it
			// cleared.
			if (value == "true" || value == "ON") {
				v = true
			}
			Context.runUpdate { this.setSelected(v) }
			return v
		}
	}

	@Override
	JamfConfigField<Boolean> getJamfConfigField() {
		return jamfConfigField
	}

	@Override
	void fire() {
		super.fire()
		if (this.isDisabled()) return

		if (autoSave) {
			save()
		} else {
			// Each action gets the current state as text and a success flag of true, without
			// running a config set.
			jamfConfigField.saveActions.forEach {it.accept(this.getValue().toString(), true)}
		}
	}
}
