// Stand-in for Play Billing, which no registry here serves and which is not rebuilt: only what
// PadBilling calls.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> products;
        public Builder setProductList(List<Product> l) { products = l; return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        final String id;

        private Product(String id) { this.id = id; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String id;
            public Builder setProductId(String i) { id = i; return this; }
            /**
             * Drops the type, unlike Play Billing, which keeps it with the product id.
             */
            public Builder setProductType(String type) { return this; }
            public Product build() { return new Product(id); }
        }
    }
}
