/*
 * Waits until a page loaded by a JavaFX WebEngine stops changing, then calls the Waiter's finish.
 * When the load state becomes SUCCEEDED, a background task reads the page's outer HTML on the FX
 * thread again and again. It stops once the length of that HTML has matched the previously kept
 * length three times. A listener on the task's state then signals the waiter.
 */
package com.lorreren.browser.listener;

import com.lorreren.browser.Waiter;

import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

public class LoadFinishListener implements ChangeListener{

    private WebEngine webEngine;
    private Waiter waiter;
    /**
     * Milliseconds each HTML read may wait for the FX thread; the two-argument constructor uses
     * Integer.MAX_VALUE. If a read times out, get throws, the polling task fails and finish is
     * never called.
     */
    private int javascriptTimeout;

    public LoadFinishListener(WebEngine webEngine, Waiter waiter){
        this(webEngine, waiter, Integer.MAX_VALUE);
    }

    public LoadFinishListener(WebEngine webEngine, Waiter waiter, int javascriptTimeout){
        this.webEngine = webEngine;
        this.waiter = waiter;
        this.javascriptTimeout = javascriptTimeout;
    }

    @Override
    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
        if (newValue == Worker.State.SUCCEEDED) {
            Task task = new Task<Object>(){
                @Override
                protected Object call() throws Exception {
                    Task tk;
                    // Counts every equal-length read, not only consecutive ones, and is never
                    // reset. Lengths 100, 120, 120, 120, 120 end the loop on the fifth read. After
                    // the first match the pause drops from 400 to 200 ms and stays there.
                    int counter = 0;
                    String currentHtml = "";
                    String previousHtml = "";
                    long sleepTime = 400L;
                    do{
                        // The script has to run on the FX thread, so wrap it in a Task
                        tk = new Task<Object>(){
                            @Override
                            protected Object call() throws Exception {
                                Object obj = null;
                                try {
                                    obj = webEngine.executeScript("document.documentElement.outerHTML");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return obj;
                            }
                        };


                        Platform.runLater(tk);
                        currentHtml = (String)tk.get(javascriptTimeout, TimeUnit.MILLISECONDS);
                        if (currentHtml.length() == previousHtml.length()){
                            sleepTime = 200L;
                            counter++;
                        } else {
                            previousHtml = currentHtml;
                        }
                        Thread.sleep(sleepTime);

                    }while(counter != 3);

                    return null;
                }
            };

            // The polling needs its own thread because tk.get blocks until the FX thread has run
            // the script, and this method is running on the FX thread.
            new Thread(task).start();

            // Task state changes are delivered on the FX thread, which is busy running this
            // method, so a listener added after start still sees SUCCEEDED.
            task.stateProperty().addListener(new ChangeListener() {
                @Override
                public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                    if(Worker.State.SUCCEEDED == newValue){
                        waiter.finish();
                    }
                }
            });
        }
    }

}
