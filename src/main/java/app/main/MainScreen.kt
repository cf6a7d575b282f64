package app.main

import app.prompt.AlarmPrompt

/**
 * The main screen, with its UI drawn in the GL view.
 */
class MainScreen {
    val ui = Ui()

    class Ui {
        val alarmPrompt = AlarmPrompt()
    }
}
