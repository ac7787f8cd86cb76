// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class ProductList {

    private List<Product> product = new ArrayList<>();
}
