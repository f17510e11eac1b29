/*
 * Shows status text in the bar label and, unless clear is false, blanks it five seconds later,
 * with both label changes run on the JavaFX thread.
 */
package com.fenralio.pro.server.tools.controllers

import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.control.Label

class StatusController {
  private static final int FLASH_DURATION = 5_000

  Timer timer
  TimerTask task

  @FXML
  Label statusBarLabel

  @FXML
  void initialize() { timer = new Timer(true) }

  void setStatusText(String status) { setStatusText(status, true) }

  void setStatusText(String status, boolean clear) {
    // Stops a pending clear so an earlier message's timer cannot blank this one.
    task?.cancel()

    if (clear) {
      task = {
        Platform.runLater { statusBarLabel.setText(null) }
      } as TimerTask

      timer.schedule(task, FLASH_DURATION)
    }

    Platform.runLater { statusBarLabel.setText(status) }
  }
}
