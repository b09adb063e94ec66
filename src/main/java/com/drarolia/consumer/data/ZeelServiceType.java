/*
 * Fixed set of service kinds, each tied to a numeric server id and a display name.
 */
package com.drarolia.consumer.data;

public enum ZeelServiceType {
    DeepTissue(500),
    Swedish(529),
    Prenatal(520),
    Sports(527),
    Sleep(740),
    Stretch(496);

    /**
     * service_id on JACK server
     */
    public final int id;

    ZeelServiceType(int serviceId) {
        id = serviceId;
    }

    /**
     * Names match the constant names except DeepTissue, which gets a space; the final null is
     * reached only by a constant with no case here.
     */
    public String getName() {
        switch (this) {
            case DeepTissue:
                return "Deep Tissue";
            case Prenatal:
                return "Prenatal";
            case Swedish:
                return "Swedish";
            case Sports:
                return "Sports";
            case Sleep:
                return "Sleep";
            case Stretch:
                return "Stretch";
        }
        return null;
    }
}
