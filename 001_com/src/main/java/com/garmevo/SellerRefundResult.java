package com.garmevo;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour SellerRefundResult complex type.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;complexType name="SellerRefundResult">
 *   &lt;complexContent>
 *     &lt;extension base="{http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages}ServiceMessage">
 *       &lt;sequence>
 *         &lt;element name="Ean" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="Motive" type="{http://www.garmevo.com}RefundMotive"/>
 *         &lt;element name="SellerProductId" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="Value" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SellerRefundResult", propOrder = {"ean", "motive", "sellerProductId", "value"})
public class SellerRefundResult
        extends ServiceMessage {

    // Ean and SellerProductId are required but nillable, so either may come back null while the
    // element itself is present.
    @XmlElement(name = "Ean", required = true, nillable = true)
    protected String ean;
    // Motive is required and not nillable. A null value here omits the element from the output.
    @XmlElement(name = "Motive", required = true)
    @XmlSchemaType(name = "string")
    protected RefundMotive motive;
    @XmlElement(name = "SellerProductId", required = true, nillable = true)
    protected String sellerProductId;
    // Value is a required xs:decimal held as BigDecimal. Its scale is kept as received, so compare
    // amounts with compareTo.
    @XmlElement(name = "Value", required = true)
    protected BigDecimal value;

    /**
     * Obtient la valeur de la propriété ean.
     *
     * @return possible object is
     * {@link String }
     */
    public String getEan() {
        return ean;
    }

    /**
     * Définit la valeur de la propriété ean.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setEan(String value) {
        this.ean = value;
    }

    /**
     * Obtient la valeur de la propriété motive.
     *
     * @return possible object is
     * {@link RefundMotive }
     */
    public RefundMotive getMotive() {
        return motive;
    }

    /**
     * Définit la valeur de la propriété motive.
     *
     * @param value allowed object is
     *              {@link RefundMotive }
     */
    public void setMotive(RefundMotive value) {
        this.motive = value;
    }

    /**
     * Obtient la valeur de la propriété sellerProductId.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSellerProductId() {
        return sellerProductId;
    }

    /**
     * Définit la valeur de la propriété sellerProductId.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSellerProductId(String value) {
        this.sellerProductId = value;
    }

    /**
     * Obtient la valeur de la propriété value.
     *
     * @return possible object is
     * {@link BigDecimal }
     */
    public BigDecimal getValue() {
        // May be null when unmarshalled input lacked Value. The required flag is not enforced on
        // read.
        return value;
    }

    /**
     * Définit la valeur de la propriété value.
     *
     * @param value allowed object is
     *              {@link BigDecimal }
     */
    public void setValue(BigDecimal value) {
        this.value = value;
    }

}
