package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour Seller complex type.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;complexType name="Seller">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Email" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="IsAvailable" type="{http://www.garmevo.com}SellerSubStateEnum"/>
 *         &lt;element name="Login" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="MobileNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="PhoneNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SellerAddress" type="{http://www.garmevo.com}Address" minOccurs="0"/>
 *         &lt;element name="ShopName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ShopUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SiretNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="State" type="{http://www.garmevo.com}SellerStateEnum"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Seller", propOrder = {"email", "isAvailable", "login", "mobileNumber", "phoneNumber", "sellerAddress", "shopName", "shopUrl", "siretNumber", "state"})
public class Seller {

    // Optional elements are held as JAXBElement so an absent element (null field) can be told
    // apart from an element that is present but nil. Leaving the field null omits Email from the
    // output entirely.
    @XmlElementRef(name = "Email", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> email;
    // IsAvailable has no minOccurs="0" in the schema, yet the field is a plain enum reference.
    // When it is null, JAXB writes nothing, so the required element can go missing from the
    // output.
    @XmlElement(name = "IsAvailable")
    @XmlSchemaType(name = "string")
    protected SellerSubStateEnum isAvailable;
    // The namespace here must match the element declarations in the ObjectFactory. Otherwise the
    // reference cannot be resolved when the JAXB context is built.
    @XmlElementRef(name = "Login", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> login;
    @XmlElementRef(name = "MobileNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> mobileNumber;
    @XmlElementRef(name = "PhoneNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> phoneNumber;
    // The Address payload is wrapped like the strings, so callers unwrap it with getValue() after
    // a null check on the wrapper itself.
    @XmlElementRef(name = "SellerAddress", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Address> sellerAddress;
    @XmlElementRef(name = "ShopName", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> shopName;
    @XmlElementRef(name = "ShopUrl", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> shopUrl;
    // The order of the fields does not set the XML order; propOrder on the class does. A new field
    // must be added to propOrder as well, or JAXB rejects the class.
    @XmlElementRef(name = "SiretNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> siretNumber;
    // State is required by the schema and is mapped as a plain enum, like IsAvailable. An unknown
    // string in the input is not matched to any constant.
    @XmlElement(name = "State")
    @XmlSchemaType(name = "string")
    protected SellerStateEnum state;

    /**
     * Obtient la valeur de la propriété email.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getEmail() {
        // Returns null when Email was absent from the XML. A wrapper whose getValue() is null
        // means the element was present but nil.
        return email;
    }

    /**
     * Définit la valeur de la propriété email.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setEmail(JAXBElement<String> value) {
        // Passing null removes the element on marshalling. To send an explicit nil, pass a wrapper
        // holding a null value instead.
        this.email = value;
    }

    /**
     * Obtient la valeur de la propriété isAvailable.
     *
     * @return possible object is
     * {@link SellerSubStateEnum }
     */
    public SellerSubStateEnum getIsAvailable() {
        // May return null if the input lacked IsAvailable or held a value outside
        // SellerSubStateEnum.
        return isAvailable;
    }

    /**
     * Définit la valeur de la propriété isAvailable.
     *
     * @param value allowed object is
     *              {@link SellerSubStateEnum }
     */
    public void setIsAvailable(SellerSubStateEnum value) {
        this.isAvailable = value;
    }

    /**
     * Obtient la valeur de la propriété login.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getLogin() {
        return login;
    }

    /**
     * Définit la valeur de la propriété login.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setLogin(JAXBElement<String> value) {
        this.login = value;
    }

    /**
     * Obtient la valeur de la propriété mobileNumber.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Définit la valeur de la propriété mobileNumber.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setMobileNumber(JAXBElement<String> value) {
        this.mobileNumber = value;
    }

    /**
     * Obtient la valeur de la propriété phoneNumber.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Définit la valeur de la propriété phoneNumber.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setPhoneNumber(JAXBElement<String> value) {
        this.phoneNumber = value;
    }

    /**
     * Obtient la valeur de la propriété sellerAddress.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link Address }{@code >}
     */
    public JAXBElement<Address> getSellerAddress() {
        // Two null checks are needed to reach the address: one on the wrapper and one on its
        // value.
        return sellerAddress;
    }

    /**
     * Définit la valeur de la propriété sellerAddress.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link Address }{@code >}
     */
    public void setSellerAddress(JAXBElement<Address> value) {
        this.sellerAddress = value;
    }

    /**
     * Obtient la valeur de la propriété shopName.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getShopName() {
        return shopName;
    }

    /**
     * Définit la valeur de la propriété shopName.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setShopName(JAXBElement<String> value) {
        this.shopName = value;
    }

    /**
     * Obtient la valeur de la propriété shopUrl.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getShopUrl() {
        return shopUrl;
    }

    /**
     * Définit la valeur de la propriété shopUrl.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setShopUrl(JAXBElement<String> value) {
        this.shopUrl = value;
    }

    /**
     * Obtient la valeur de la propriété siretNumber.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getSiretNumber() {
        return siretNumber;
    }

    /**
     * Définit la valeur de la propriété siretNumber.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setSiretNumber(JAXBElement<String> value) {
        this.siretNumber = value;
    }

    /**
     * Obtient la valeur de la propriété state.
     *
     * @return possible object is
     * {@link SellerStateEnum }
     */
    public SellerStateEnum getState() {
        return state;
    }

    /**
     * Définit la valeur de la propriété state.
     *
     * @param value allowed object is
     *              {@link SellerStateEnum }
     */
    public void setState(SellerStateEnum value) {
        this.state = value;
    }

}
