// Stand-in for the Localytics SDK's Customer (not served by any registry): the customer data a tag carries.
package com.localytics.android;

public class Customer {
    final String customerId;
    final String fullName;
    final String emailAddress;

    private Customer(Builder builder) {
        customerId = builder.customerId;
        fullName = builder.fullName;
        emailAddress = builder.emailAddress;
    }

    @Override
    public String toString() {
        return "Customer{id=" + customerId + ", name=" + fullName + ", email=" + emailAddress + "}";
    }

    public static class Builder {
        private String customerId;
        private String fullName;
        private String emailAddress;

        public Builder setCustomerId(String customerId) {
            this.customerId = customerId;
            return this;
        }

        public Builder setFullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        public Customer build() {
            return new Customer(this);
        }
    }
}
