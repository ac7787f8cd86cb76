package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour ServiceBaseAPIMessage complex type.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;complexType name="ServiceBaseAPIMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages}ServiceMessage">
 *       &lt;sequence>
 *         &lt;element name="ErrorList" type="{http://www.garmevo.com}ArrayOfError" minOccurs="0"/>
 *         &lt;element name="SellerLogin" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="TokenId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceBaseAPIMessage", propOrder = {"errorList", "sellerLogin", "tokenId"})
@XmlSeeAlso({ProductListMessage.class, ProductIntegrationReportMessage.class, ProductMatchingFileMessage.class, CategoryTreeMessage.class, ProductModelListMessage.class, BrandListMessage.class, ProductListByIdentifierMessage.class, OfferIntegrationReportMessage.class, OfferListMessage.class, SellerMessage.class, SellerIndicatorsMessage.class, OrderListMessage.class, ValidationResultMessage.class, ManageParcelResultMessage.class, CreateRefundVoucherMessage.class, GlobalConfigurationMessage.class, DiscussionMailGuidCreationResultMessage.class, RelaysFileDepositMessage.class, RelayIntegrationReportMessage.class, ParcelShopListMessage.class, CloseDiscussionResultMessage.class, OrderClaimListMessage.class, OrderQuestionListMessage.class, OfferQuestionListMessage.class, DiscussionMailListMessage.class})
public class ServiceBaseAPIMessage
        extends ServiceMessage {

    // ErrorList, SellerLogin and TokenId are shared by every subtype listed in XmlSeeAlso.
    // Renaming or reordering them changes the wire format of all those messages.
    @XmlElementRef(name = "ErrorList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfError> errorList;
    // The base type's elements come before the subtype's own propOrder elements in the sequence,
    // as the schema extension requires.
    @XmlElementRef(name = "SellerLogin", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sellerLogin;
    // Optional and wrapped. A null field means no TokenId element is sent.
    @XmlElementRef(name = "TokenId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tokenId;

    /**
     * Obtient la valeur de la propriété errorList.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link ArrayOfError }{@code >}
     */
    public JAXBElement<ArrayOfError> getErrorList() {
        // Returns null when ErrorList was absent. An empty list is a present wrapper holding an
        // ArrayOfError with no entries.
        return errorList;
    }

    /**
     * Définit la valeur de la propriété errorList.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link ArrayOfError }{@code >}
     */
    public void setErrorList(JAXBElement<ArrayOfError> value) {
        this.errorList = value;
    }

    /**
     * Obtient la valeur de la propriété sellerLogin.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getSellerLogin() {
        return sellerLogin;
    }

    /**
     * Définit la valeur de la propriété sellerLogin.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setSellerLogin(JAXBElement<String> value) {
        this.sellerLogin = value;
    }

    /**
     * Obtient la valeur de la propriété tokenId.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getTokenId() {
        return tokenId;
    }

    /**
     * Définit la valeur de la propriété tokenId.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setTokenId(JAXBElement<String> value) {
        this.tokenId = value;
    }

}
