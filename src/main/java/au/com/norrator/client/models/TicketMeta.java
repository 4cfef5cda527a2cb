/*
 * Describes order details (items, payments, total, discounts and cashier) in a shape Gson can fill
 * from JSON. @SerializedName maps the "qty" and "payment_method" keys.
 */
package au.com.norrator.client.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TicketMeta {
    public class Item {
        public String name;
        public float price;

        @SerializedName("qty")
        public Integer quantity;
    }

    /**
     * Being private, this type cannot be named outside TicketMeta, though the list holding it is
     * public.
     */
    private class PaymentMethod {
        public String type;
        public float amount;
    }

    public float order_total;

    @SerializedName("payment_method")
    public List<PaymentMethod> paymentMethods;

    public String cashier;

    public float discountPercent;
    public float discountValue;

    public List<Item> items;
}
