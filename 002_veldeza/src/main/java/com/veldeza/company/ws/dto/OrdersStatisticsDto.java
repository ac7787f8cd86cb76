/*
 * Holds an order count and a total price, starting at 0 and 0.0 rather than null so they can be
 * read before any setter runs. It implements CompanyTable without overriding anything here.
 */
package com.veldeza.company.ws.dto;

import com.veldeza.common.model.db.company.CompanyTable;

public class OrdersStatisticsDto implements CompanyTable{
    
    private Double totalPrice;
    private Long numOrders;
    
    public OrdersStatisticsDto() {
        super();
        
        totalPrice = 0.0;
        numOrders = 0L;
    }

    public Double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public Long getNumOrders() {
        return numOrders;
    }

    public void setNumOrders(Long numOrders) {
        this.numOrders = numOrders;
    }
    
    
    
    

}
