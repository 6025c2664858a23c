/*
 * Wraps one beacon JSON as a Runnable: run hands it to a new BeaconAggregator and logs any
 * exception that escapes aggregate, so none leaves run.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;
import com.fasterxml.jackson.databind.JsonNode;

public class BeaconProcessorRunnable implements Runnable {
    private JsonNode jsonNode = null;
    public static Logger logger = LogbackUtils.getLogger("beacon-receiver");

    public BeaconProcessorRunnable(JsonNode jsonNode){
        this.jsonNode = jsonNode;
    }
    @Override
    public void run() {
        ServiceStatistics serviceStatistics = null;
        try {
            new BeaconAggregator(jsonNode).aggregate();
        } catch (Exception e) {
            if (serviceStatistics != null) {
                serviceStatistics.getCounterObject().updateErrorTaskCount();
            }
            logger.error("Error encountered on the run method of BeaconProcessorRunnable Thread - {}", e);
        }
    }
}
