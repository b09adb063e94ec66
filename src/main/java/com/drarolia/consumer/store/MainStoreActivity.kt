/*
 * Shows the store's product list and starts checkout from it. Each resume marks the tracker as
 * selecting a product. Products are fetched only until one response has been handled on this
 * instance. The response array is kept in productsJson, and each product becomes a card in
 * listContainer. A card shows its benefits, a photo pager, and prices adjusted for login and
 * membership. Buy now stores the product id in StoreProcessTracker and advances the flow.
 */
package com.drarolia.consumer.store

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.squareup.picasso.Picasso
import com.viewpagerindicator.CirclePageIndicator
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.MainActivity
import com.drarolia.consumer.R
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

public class MainStoreActivity : AppCompatActivity() {

    companion object {
        /**
         * Being in the companion, this holds the latest fetched array at class level. It outlives
         * this activity instance and is replaced by each handled response.
         */
        var productsJson: JSONArray? = null
    }

    /**
     * Per instance, so a recreated activity fetches again, while returning to this one does not
     * add duplicate cards.
     */
    var productsLoaded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_store)
        findViewById<View>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.exampleButton).setOnClickListener {
        }
    }

    fun addProduct(obj: JSONObject) {
        val productCard = layoutInflater.inflate(R.layout.product_card, null)
        val optInt = obj.optInt("id")

        productCard.findViewById<TextView>(R.id.line1).text = obj.optString("label")
        // With no "extra" object, the slogan line is set to null and shows no text.
        productCard.findViewById<TextView>(R.id.line2).text = if (obj.optJSONObject("extra") != null) obj.optJSONObject("extra").optString("slogan") else null
        productCard.findViewById<TextView>(R.id.line3).text = obj.optString("description")

        val benefits = if (obj.optJSONObject("extra") != null) obj.optJSONObject("extra").optJSONArray("benefits") else null

        val photos = if (obj.optJSONObject("extra") != null) obj.optJSONObject("extra").optJSONArray("photos") else null

        if(benefits != null) {
            for (i in 0 until benefits.length()) {
                // A benefit may be a JSONObject (title plus optional icon) or a plain String. A
                // row is added for every entry, even one of neither type.
                val benefit = benefits.get(i)
                val row = layoutInflater.inflate(R.layout.product_description_row, null)
                if (benefit is JSONObject) {
                    row.findViewById<TextView>(R.id.line).text = benefit.optString("title")
                    val icon = if (benefit.optJSONObject("icon") != null) benefit.optJSONObject("icon").optString("png") else null
                    if (icon != null) {
                        // Picasso loads the icon image into the row's ImageView.
                        Picasso.with(getApplicationContext()).load(icon).into(row.findViewById<ImageView>(R.id.icon))
                    }
                }
                if (benefit is String) {
                    row.findViewById<TextView>(R.id.line).text = benefit
                }
                productCard.findViewById<LinearLayout>(R.id.productLinesContainer).addView(row)
            }
        }

        val photoUrls = ArrayList<String>()
        if(photos != null){
            for (i in 0 until photos.length()) {
                val photo = photos.getString(i)
                photoUrls.add(photo)
            }
        }
        val v = productCard.findViewById<View>(R.id.productImages)
        val pager = v.findViewById<ViewPager>(R.id.pager)
        val indicator = v.findViewById<CirclePageIndicator>(R.id.circles)

        // Every card inflates the same pager id, so each pager gets its own id from the product
        // id. For example, id 7 gives 10007. Products without an id share 10000.
        pager.id = 10000 + optInt
        val sadapter = ProductImagesPagerAdapter(getSupportFragmentManager(), photoUrls)
        pager.adapter = sadapter
        // Keeps up to three photo pages on each side of the current one alive.
        pager.offscreenPageLimit = 3
        indicator.setViewPager(pager)

        productCard.findViewById<Button>(R.id.learnMoreButton).setOnClickListener {
            val intent = Intent(this, ProductDetailsActivity::class.java)
            // The whole product object travels to the details screen as a JSON string extra.
            intent.putExtra(ProductDetailsActivity.PRODUCT_OBJ, obj.toString())
            startActivity(intent)
        }

        val price = if (obj.optJSONObject("price") != null) obj.optJSONObject("price") else null
        val available = if (price != null) price.optJSONObject("available") else null

        productCard.findViewById<TextView>(R.id.priceRegular).text = StoreProduct.getRegularPrice(obj)
        productCard.findViewById<TextView>(R.id.priceZeelot).text = StoreProduct.getMemberPrice(obj)
        // The image icon is read after nextStep; a product without "image" has no icon URL.
        productCard.findViewById<Button>(R.id.buyNowButton).setOnClickListener {
            // The id is set before nextStep so it is already on the tracker when the flow moves
            // on.
            StoreProcessTracker.productId = optInt
            StoreProcessTracker.nextStep(this, Events.CONTINUE_FROM_PRODUCT_SELECTION)
            StoreProcessTracker.productImageUrl = obj.optJSONObject("image")?.optString(("icon"))
        };

        findViewById<LinearLayout>(R.id.listContainer).addView(productCard)

        // Guests see only the regular price, with no member price and no regular-price label.
        if (!MainActivity.isLoggedIn()) {
            productCard.findViewById<LinearLayout>(R.id.memberPriceContainer).visibility = View.GONE
            productCard.findViewById<TextView>(R.id.regularPriceLabel).visibility = View.GONE
        }

        if (MainActivity.isUserWithMembership(this)) {
            // For members the regular price is struck through. Assigning the flag replaces the
            // view's other paint flags.
            productCard.findViewById<TextView>(R.id.priceRegular).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            productCard.findViewById<TextView>(R.id.regularPriceLabel).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        }

        // This runs last, so a product with equal prices overrides the settings above. It shows
        // only the plain regular price and clears the strike-through bit.
        if (StoreProduct.samePriceForRegularAndMember(obj)) {
            productCard.findViewById<LinearLayout>(R.id.memberPriceContainer).visibility = View.GONE
            productCard.findViewById<TextView>(R.id.priceRegular).visibility = View.VISIBLE
            productCard.findViewById<TextView>(R.id.regularPriceLabel).visibility = View.GONE
            // The "and inv" clears only the strike-through bit and leaves other paint flags as
            // they are.
            productCard.findViewById<TextView>(R.id.priceRegular).paintFlags = productCard.findViewById<TextView>(R.id.priceRegular).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv();
        }
    }

    fun showProgress(show: Boolean) {
        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Reset on every resume, so returning from a later checkout step puts the tracker back at
        // product selection.
        StoreProcessTracker.currentState = State.SELECTING_PRODUCT
        // After a response has been handled, resumes skip the request and keep the cards already
        // built.
        if (productsLoaded) {
            return
        }

        // The spinner is shown before the request and hidden in onFinished.
        showProgress(true)
        Api2.getAllProducts(object : ApiHandler(this) {

            override fun response(response: Response?, responseBody: String?) {
                try {
                    // The flag is set before parsing, so a body that fails to parse still stops
                    // later resumes from fetching again.
                    productsLoaded = true
                    // A null body or a missing "response" or "products" key throws here. The catch
                    // below then leaves the list empty.
                    val products = JSONObject(responseBody).optJSONObject("response").optJSONArray("products")
                    productsJson = products
                    for (i in 0 until products.length()) {
                        val product = products.optJSONObject(i)
                        // getString throws on a missing key, so a product without name, label or
                        // description ends the loop. Products before it stay on screen, and later
                        // ones are not added.
                        product.getString("name")
                        product.getString("label")
                        product.getString("description")
                        addProduct(product)
                    }

                } catch (e: Exception) {
                }
            }

            override fun onFinished() {
                showProgress(false)
            }

            override fun isSimpleRequest(): Boolean {
                return true
            }
        })
    }
}
