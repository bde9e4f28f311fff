package com.cydedex.ui.service.fcm;

import com.cydedex.ui.service.meshareservice.CydeDexJobService;

/**
 * Scheduled by CydedexApp when FCM is supported: keeps the server connection through the
 * JobScheduler connection service.
 */
public class FcmKeepAliveService extends CydeDexJobService {
}
