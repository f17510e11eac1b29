/*
 * Reads and writes one config flag, with an optional section, by sending an argument list to
 * JamfProFX.run for a JamfPro instance. getValue sends "config get". setValue sends "config set",
 * then passes the raw output and a success flag to save actions. As a DeferredObserver, each
 * changed value is written through setValue. The field also keeps a tooltip it installs on a node.
 */
package com.fenralio.pro.server.tools.scene

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.models.DeferredObserver
import com.fenralio.pro.server.tools.runners.JamfPro
import com.fenralio.pro.server.tools.runners.JamfProFX

import java.util.function.BiConsumer

import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty
import javafx.scene.Node
import javafx.scene.control.Tooltip

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class JamfConfigField<T> extends DeferredObserver<T> {
	final StringProperty section = new SimpleStringProperty()
	final StringProperty flag = new SimpleStringProperty()
	private Tooltip tip
	List<SaveAction> saveActions = []
	private final JamfPro jamfPro

	private static final transient Logger log = LoggerFactory.getLogger(JamfConfigField.name)

	JamfConfigField(JamfPro jamfPro, String section, String flag) {
		this.jamfPro = jamfPro
		// The properties are set only when at least one of the two is non-empty; otherwise both
		// stay unset.
		if (section || flag) {
			this.section.set(section)
			this.flag.set(flag)
		}
	}

	JamfConfigField(String section, String flag) {
		this(Context.jamfPro, section, flag)
	}

	JamfConfigField(String flag) {
		this(Context.jamfPro, null, flag)
	}

	JamfConfigField() {
		this(Context.jamfPro, null, null)
	}

	JamfConfigField(JamfPro jamfPro) {
		this(jamfPro, null, null)
	}

	JamfConfigField(JamfPro jamfPro, String section, String flag, SaveAction saveAction) {
		this(jamfPro, section, flag)
		this.saveActions.add(saveAction)
	}

	JamfConfigField(SaveAction saveAction) {
		this(Context.jamfPro, null, null, saveAction)
	}

	String getValue() {
		LinkedList args = ["config", "get", flag.get()] as LinkedList
		// With section "net" and flag "x", the arguments become [net, config, get, x].
		if (section.get()) {
			args.addFirst(section.get())
		}
		return run(args, true)
	}

	/**
	 * When no list is passed, the field's own save actions are notified.
	 */
	void setValue(String newValue, List<SaveAction> runners = this.saveActions) {
		LinkedList args = ["config", "set", flag.get(), newValue] as LinkedList
		if (section.get()) {
			args.addFirst(section.get())
		}
		String msg = run(args, true)
		// A set counts as successful only if no output line starts with "Error:".
		Boolean success = Arrays.stream(msg.split('\\n')).allMatch { String line -> !line?.startsWith("Error:") }
		runners.forEach {it.accept(msg, success)}
	}

	void setValue(String newValue, SaveAction runner) {
		setValue(newValue, [runner])
	}

	String run(List args, boolean prompt) {
		return JamfProFX.run(jamfPro, args, prompt)
	}

	void setTooltip(String newValue, Node node) {
		if (newValue == null) return
		// replaces escaped new-lines with real ones
		tip = new Tooltip(newValue.replace("\\n", "\n"))
		Tooltip.install(node, tip)
	}

	String getTooltip() {
		return tip != null ? tip.getText() : null
	}

	/**
	 * Returns null until setTooltip has installed a tooltip.
	 */
	public StringProperty tooltipProperty() {
		return tip != null ? tip.textProperty() : null
	}

	@Override
	void changed(T value) {
		this.setValue(value.toString())
	}

	@FunctionalInterface
	interface SaveAction<T> extends BiConsumer<String, Boolean> {}
}
