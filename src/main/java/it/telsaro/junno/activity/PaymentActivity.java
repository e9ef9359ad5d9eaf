package it.telsaro.junno.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import it.telsaro.junno.R;
import it.telsaro.junno.core.WutApplication;
import it.telsaro.junno.model.Deal;
import it.telsaro.junno.model.PaymentForm;
import it.telsaro.junno.model.TokenList;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys a deal's coupons by card. Started by DealDetailFragment with the extras "title" and "deal";
 * when the card is charged it leaves the charge, the deal and the quantity in WutApplication and
 * returns RESULT_OK with the int extra "result" = 1, otherwise RESULT_CANCELED.
 */
public class PaymentActivity extends AppCompatActivity implements PaymentForm, TokenList {

	private static final String CURRENCY = "eur";

	private Deal mDeal;
	private int mQuantity;

	private EditText paymentQuantity;
	private EditText paymentCardNumber;
	private EditText paymentExpMonth;
	private EditText paymentExpYear;
	private EditText paymentCvc;
	private Button paymentButtonPay;
	private ProgressBar paymentProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment);

		setTitle(getIntent().getStringExtra("title"));
		mDeal = getIntent().getParcelableExtra("deal");

		TextView paymentPrice = (TextView) findViewById(R.id.paymentPrice);
		paymentPrice.setText(getString(R.string.payment_price, String.format(Locale.ITALY, "%.2f", mDeal.price)));

		paymentQuantity = (EditText) findViewById(R.id.paymentQuantity);
		paymentCardNumber = (EditText) findViewById(R.id.paymentCardNumber);
		paymentExpMonth = (EditText) findViewById(R.id.paymentExpMonth);
		paymentExpYear = (EditText) findViewById(R.id.paymentExpYear);
		paymentCvc = (EditText) findViewById(R.id.paymentCvc);
		paymentProgressBar = (ProgressBar) findViewById(R.id.paymentProgressBar);
		paymentButtonPay = (Button) findViewById(R.id.paymentButtonPay);
		paymentButtonPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
	}

	/** Turns the card into a token through Stripe; the token means the card was charged. */
	private void pay() {
		Integer quantity = toInteger(paymentQuantity);
		if (quantity == null || quantity < 1) {
			Toast.makeText(this, R.string.payment_invalid_quantity, Toast.LENGTH_SHORT).show();
			return;
		}
		mQuantity = quantity;

		Card card = new Card(getCardNumber(), getExpMonth(), getExpYear(), getCvc());
		card.setCurrency(getCurrency());

		paymentButtonPay.setEnabled(false);
		paymentProgressBar.setVisibility(View.VISIBLE);
		new Stripe(getString(R.string.stripe_publishable_key)).createToken(card, new TokenCallback() {
			@Override
			public void onSuccess(Token token) {
				addToList(token);
			}

			@Override
			public void onError(Exception error) {
				Toast.makeText(PaymentActivity.this, getString(R.string.payment_error, error.getMessage()), Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/** The token of the charged card: hands the purchase back to the deal (the charge as JSON text, the type of Coupon.stripeTransaction). */
	@Override
	public void addToList(Token token) {
		JSONObject charge = new JSONObject();
		try {
			charge.put("token", token.getId());
			charge.put("amount", mDeal.price * mQuantity);
			charge.put("currency", getCurrency());
			charge.put("quantity", mQuantity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WutApplication.responseCharge = charge.toString();
		WutApplication.deal = mDeal;
		WutApplication.quantity = mQuantity;

		Intent data = new Intent();
		data.putExtra("result", 1);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public String getCardNumber() {
		return paymentCardNumber.getText().toString().trim();
	}

	@Override
	public String getCvc() {
		return paymentCvc.getText().toString().trim();
	}

	@Override
	public Integer getExpMonth() {
		return toInteger(paymentExpMonth);
	}

	@Override
	public Integer getExpYear() {
		return toInteger(paymentExpYear);
	}

	@Override
	public String getCurrency() {
		return CURRENCY;
	}

	/** The field's number, or null when it holds none. */
	private static Integer toInteger(EditText field) {
		try {
			return Integer.valueOf(field.getText().toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
