/*
 * Maps each order state to the exact string used for it in XML, so JAXB reads and writes the
 * @XmlEnumValue text while Java code works with the constant. Each constant also stores that same
 * text, which lets value() and fromValue(String) convert without JAXB; the annotation and the
 * constructor argument must stay identical, or fromValue and JAXB will disagree on a state.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OrderStateEnum")
@XmlEnum
public enum OrderStateEnum {
    /**
     * Declaration order sets ordinal() and the order values() returns, which fromValue scans;
     * appending new constants at the end leaves existing ordinals unchanged.
     */
    @XmlEnumValue("CancelledByCustomer")
    CANCELLED_BY_CUSTOMER("CancelledByCustomer"),
    @XmlEnumValue("WaitingForSellerAcceptation")
    WAITING_FOR_SELLER_ACCEPTATION("WaitingForSellerAcceptation"),
    @XmlEnumValue("AcceptedBySeller")
    ACCEPTED_BY_SELLER("AcceptedBySeller"),
    @XmlEnumValue("PaymentInProgress")
    PAYMENT_IN_PROGRESS("PaymentInProgress"),
    @XmlEnumValue("WaitingForShipmentAcceptation")
    WAITING_FOR_SHIPMENT_ACCEPTATION("WaitingForShipmentAcceptation"),
    @XmlEnumValue("Shipped")
    SHIPPED("Shipped"),
    @XmlEnumValue("RefusedBySeller")
    REFUSED_BY_SELLER("RefusedBySeller"),
    @XmlEnumValue("AutomaticCancellation")
    AUTOMATIC_CANCELLATION("AutomaticCancellation"),
    @XmlEnumValue("PaymentRefused")
    PAYMENT_REFUSED("PaymentRefused"),
    @XmlEnumValue("ShipmentRefusedBySeller")
    SHIPMENT_REFUSED_BY_SELLER("ShipmentRefusedBySeller"),
    @XmlEnumValue("None")
    NONE("None"),
    @XmlEnumValue("ValidatedFianet")
    VALIDATED_FIANET("ValidatedFianet"),
    @XmlEnumValue("RefusedNoShipment")
    REFUSED_NO_SHIPMENT("RefusedNoShipment"),
    @XmlEnumValue("AvailableOnStore")
    AVAILABLE_ON_STORE("AvailableOnStore"),
    @XmlEnumValue("NonPickedUpByCustomer")
    NON_PICKED_UP_BY_CUSTOMER("NonPickedUpByCustomer"),
    @XmlEnumValue("PickedUp")
    PICKED_UP("PickedUp"),
    @XmlEnumValue("ServiceCanceled")
    SERVICE_CANCELED("ServiceCanceled"),
    @XmlEnumValue("PendingShipmentForAssociatedProduct")
    PENDING_SHIPMENT_FOR_ASSOCIATED_PRODUCT("PendingShipmentForAssociatedProduct"),
    @XmlEnumValue("BlockedWaitingForTreatment")
    BLOCKED_WAITING_FOR_TREATMENT("BlockedWaitingForTreatment"),
    @XmlEnumValue("BlockedWaitingForProof")
    BLOCKED_WAITING_FOR_PROOF("BlockedWaitingForProof"),
    @XmlEnumValue("BlockedRepeatedLitigationSuspicion")
    BLOCKED_REPEATED_LITIGATION_SUSPICION("BlockedRepeatedLitigationSuspicion"),
    @XmlEnumValue("BlockedFraudSuspicion")
    BLOCKED_FRAUD_SUSPICION("BlockedFraudSuspicion"),
    @XmlEnumValue("BlockedConfirmed")
    BLOCKED_CONFIRMED("BlockedConfirmed"),
    @XmlEnumValue("FinishedGenerixUpdate")
    FINISHED_GENERIX_UPDATE("FinishedGenerixUpdate"),
    @XmlEnumValue("BlockedRepeatedLitigationSuspicionConfirmation")
    BLOCKED_REPEATED_LITIGATION_SUSPICION_CONFIRMATION("BlockedRepeatedLitigationSuspicionConfirmation"),
    @XmlEnumValue("BlockedFraudSuspicionConfirmation")
    BLOCKED_FRAUD_SUSPICION_CONFIRMATION("BlockedFraudSuspicionConfirmation"),
    @XmlEnumValue("CegidDown")
    CEGID_DOWN("CegidDown"),
    @XmlEnumValue("BlockedAutomaticCds")
    BLOCKED_AUTOMATIC_CDS("BlockedAutomaticCds"),
    @XmlEnumValue("BeingCancelled")
    BEING_CANCELLED("BeingCancelled"),
    @XmlEnumValue("BeingModified")
    BEING_MODIFIED("BeingModified"),
    @XmlEnumValue("RequestGoingToGnx")
    REQUEST_GOING_TO_GNX("RequestGoingToGnx"),
    @XmlEnumValue("PartialInGnx")
    PARTIAL_IN_GNX("PartialInGnx"),
    @XmlEnumValue("BeingValidatedFianet")
    BEING_VALIDATED_FIANET("BeingValidatedFianet"),
    @XmlEnumValue("BlockedMarketplaceService")
    BLOCKED_MARKETPLACE_SERVICE("BlockedMarketplaceService");
    /**
     * Wire string for this constant, fixed once at construction.
     */
    private final String value;

    OrderStateEnum(String v) {
        value = v;
    }

    /**
     * Returns the wire string, e.g. SHIPPED.value() gives "Shipped", unlike name(), which gives
     * "SHIPPED".
     */
    public String value() {
        return value;
    }

    /**
     * Finds the constant by a linear scan over values(), comparing with case-sensitive equals, so
     * fromValue("Shipped") returns SHIPPED while "shipped" matches nothing; a null argument never
     * matches because equals(null) is false.
     */
    public static OrderStateEnum fromValue(String v) {
        for (OrderStateEnum c: OrderStateEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached for unknown or null input; the exception message is the rejected string itself,
        // which is null for null input.
        throw new IllegalArgumentException(v);
    }

}
