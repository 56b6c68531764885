/*
 * The single static hook has an empty body; showNotification calls it first.
 */
package com.bravolor.mainmodel.helper.Alarm;

public abstract class NotificationChannelHelper  {
    public static void prepareNotificationChannels(){
    }
}
