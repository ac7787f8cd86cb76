package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ProductIntegrationReportMessage complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="ProductIntegrationReportMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}ServiceBaseAPIMessage">
 *       &lt;sequence>
 *         &lt;element name="NumberOfErrors" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="PackageId" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="PackageIntegrationStatus" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ProductLogList" type="{http://www.garmevo.com}ArrayOfProductReportLog" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductIntegrationReportMessage", propOrder = { "numberOfErrors", "packageId",
		"packageIntegrationStatus", "productLogList" })
public class ProductIntegrationReportMessage extends ServiceBaseAPIMessage {

	// The count is a nullable Integer because the element is optional; null means not reported,
	// which is different from zero errors.
	@XmlElement(name = "NumberOfErrors")
	protected Integer numberOfErrors;
	// PackageId is a Long matching xs:long, so it must not be narrowed to int when passed on.
	@XmlElement(name = "PackageId")
	protected Long packageId;
	// PackageIntegrationStatus is free text rather than an enum, so unexpected status strings are
	// accepted without a parse failure.
	@XmlElementRef(name = "PackageIntegrationStatus", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> packageIntegrationStatus;
	// The per-product log list may be absent even when NumberOfErrors is set; callers should check
	// the wrapper and its value separately.
	@XmlElementRef(name = "ProductLogList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<ArrayOfProductReportLog> productLogList;

	/**
	 * Obtient la valeur de la propriete numberOfErrors.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getNumberOfErrors() {
		// Returns the boxed value; unboxing a null count throws NullPointerException.
		return numberOfErrors;
	}

	/**
	 * Definit la valeur de la propriete numberOfErrors.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setNumberOfErrors(Integer value) {
		this.numberOfErrors = value;
	}

	/**
	 * Obtient la valeur de la propriete packageId.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getPackageId() {
		return packageId;
	}

	/**
	 * Definit la valeur de la propriete packageId.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setPackageId(Long value) {
		this.packageId = value;
	}

	/**
	 * Obtient la valeur de la propriete packageIntegrationStatus.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getPackageIntegrationStatus() {
		return packageIntegrationStatus;
	}

	/**
	 * Definit la valeur de la propriete packageIntegrationStatus.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setPackageIntegrationStatus(JAXBElement<String> value) {
		this.packageIntegrationStatus = value;
	}

	/**
	 * Obtient la valeur de la propriete productLogList.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link
	 *         ArrayOfProductReportLog }{@code >}
	 * 
	 */
	public JAXBElement<ArrayOfProductReportLog> getProductLogList() {
		return productLogList;
	}

	/**
	 * Definit la valeur de la propriete productLogList.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link
	 *            ArrayOfProductReportLog }{@code >}
	 * 
	 */
	public void setProductLogList(JAXBElement<ArrayOfProductReportLog> value) {
		this.productLogList = value;
	}

}
