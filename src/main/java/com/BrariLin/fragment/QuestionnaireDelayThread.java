/*
 * Waits one second on its own thread, then runs Home.questionnaires on the UI thread; an interrupt
 * during the wait is rethrown as RuntimeException.
 */
package com.BrariLin.fragment;

import com.BrariLin.home.Home;

class QuestionnaireDelayThread extends Thread {
    final UserLoader loader;
    final Home home;

    QuestionnaireDelayThread(UserLoader loader, Home home) {
        this.loader = loader;
        this.home = home;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
            home.runOnUiThread(home::questionnaires);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
