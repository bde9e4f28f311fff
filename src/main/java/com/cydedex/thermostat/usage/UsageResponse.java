package com.cydedex.thermostat.usage;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud's usage records of a thermostat (Gson model): each record is a span in seconds spent
 * in one status (0 cooling, 1 heating, 2 ventilation, 3 stop).
 */
public class UsageResponse {

    private List<UsageRecord> data = new ArrayList<>();

    public List<UsageRecord> getData() {
        return data;
    }

    public static class UsageRecord {
        private int status;
        private long start_time;
        private long end_time;

        public int getStatus() {
            return status;
        }

        public long getStart_time() {
            return start_time;
        }

        public long getEnd_time() {
            return end_time;
        }
    }
}
