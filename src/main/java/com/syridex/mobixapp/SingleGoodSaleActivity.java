/*
 * Shows one good's card so the user can enter a quantity, a package count and a price for an order
 * line, and returns the result as a SoldGood to the calling activity. onCreate reads the good,
 * stock, contragent and any existing line from the intent extras, wires the text watchers and
 * buttons, then fills in order history, restored values and catalogue data in that order. The two
 * quantity fields keep each other in step through the amount-in-package ratio, with two boolean
 * flags stopping the watchers from feeding back into each other. The price field and the price
 * spinner both write the shared price field, and all database access goes through one lazily
 * acquired ORMLite helper that onDestroy releases.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.data.Amount;
import com.syridex.mobixapp.data.Order;
import com.syridex.mobixapp.data.Price;
import com.syridex.mobixapp.data.SingleGood;
import com.syridex.mobixapp.data.SoldGood;
import com.syridex.mobixapp.data.Stock;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SingleGoodSaleActivity extends Activity {

    /**
     * Extra key for the id of an order line being edited; a missing value leaves -1, and only a
     * value other than -1 is sent back under "serialized_id".
     */
    public static final String ID_SOLD_GOOD = "soldGoodID";
    /**
     * Extra key for the stock whose balance is shown; when it is absent (-1) or not positive,
     * fillInActivity shows the good's overall amount instead.
     */
    private static final String ID_STOCK = "stockID";
    public static final String ID_GOOD = "goodID";
    /**
     * Extra key for a SoldGood whose amount, package count and price prefill the form and whose
     * presence stops the first price being preselected.
     */
    public static final String ID_ATTRIBUTE = "id_attribute";
    /**
     * Extra key for the contragent's GUID; when it is absent, a fixed default is used, and with
     * that default fillInAlreadyOrderedAmount shows no order history.
     */
    public static final String CONTRAGENT_GUID = "contragent_guid";
    /**
     * Empty placeholder until fillInActivity swaps in the database row; the quantity watchers
     * store the amount in package on this object and use it to convert between the two fields.
     */
    private SingleGood good = new SingleGood();
    private int idGood;
    private int idSoldGood = -1;
    private int idStock = -1;
    // Each flag suppresses the reciprocal update when one amount field sets the other
    private boolean flagAmountInPackage = true;
    /**
     * Cleared by the package watcher just before it writes the amount field, so the amount watcher
     * skips that one change and sets the flag back to true.
     */
    private boolean flagAmount = true;
    private String contragentGUID;
    private EditText textFieldPrice;
    /**
     * Last value parsed and rounded from the price field, or 0 when the text is not a number; the
     * confirm buttons put it into the SoldGood.
     */
    private double price = 0;

    /**
     * Null until getHelper first runs; onDestroy only releases the helper when it was acquired.
     */
    private MyOpenHelper databaseHelper = null;

    public SingleGoodSaleActivity() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.w("SingleGoodSaleActivity", "rotate");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns true for every item, so the home button finishes the activity and any other item
        // is reported as handled with no action.
        super.onOptionsItemSelected(menuItem);
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_good_sale);
        // получаем экземпляр элемента ActionBar
        ActionBar aBar = getActionBar();

// добавляем кнопку "Домой" (Up)
        if (aBar != null) {

            aBar.setHomeButtonEnabled(true);
            aBar.setTitle("Карточка товара");

        }

        SoldGood orderSentGood = null;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Missing keys give 0 for the good id, null for the restored line and -1 for the line
            // and stock ids; with no extras at all, contragentGUID stays null.
            idGood = extras.getInt(ID_GOOD);
            orderSentGood = (SoldGood) extras.get(ID_ATTRIBUTE);
            idSoldGood = extras.getInt(ID_SOLD_GOOD, -1);
            idStock = extras.getInt(ID_STOCK, -1);
            contragentGUID = extras.getString(CONTRAGENT_GUID, "00000000-00000000-00000000-00000000-00000000");
        }

        final EditText amount = (EditText) findViewById(R.id.goodAmountOrder);
        final EditText amountInPackageField = (EditText) findViewById(R.id.amountPackagesOrder);
        textFieldPrice = (EditText) findViewById(R.id.editTextPrice);
        textFieldPrice.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int
                    count, int after) {

            }

            public void afterTextChanged(Editable s) {
                try {
                    // The text is parsed twice; when rounding changed it (for example "12.999"
                    // becomes 13.0), the rounded text is written back with the cursor at the end,
                    // and that write runs this watcher again, which then finds the values equal
                    // and stops.
                    price = roundTwoDecimals(Double.valueOf(s.toString()));
                    if (price != Double.valueOf(s.toString())) {
                        textFieldPrice.setText(String.valueOf(price));
                        Selection.setSelection(textFieldPrice.getText(), String.valueOf(price).length());
                    }
                } catch (NumberFormatException nfe) {
                    price = 0;
                    // the text is not a valid number
                }
            }
        });

        final Button confirm = (Button) findViewById(R.id.buttonConfirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If either field fails to parse, the values read before the failure stay, so a
                // valid amount with an empty package field still goes ahead with 0 packages.
                double amountDouble = 0;
                double amountInPackage = 0;
                try {
                    amountDouble = Double.valueOf(amount.getText().toString());
                    amountInPackage = Double.valueOf(amountInPackageField.getText().toString());
                } catch (NumberFormatException nfe) {
                    Log.w("GoodSale", "amount is not specified");
                }

                price = roundTwoDecimals(price);
                amountDouble = roundTwoDecimals(amountDouble);
                amountInPackage = roundTwoDecimals(amountInPackage);

                // Only the amount field decides validity; a zero, negative or unparsable amount
                // shows the warning dialog and keeps the activity open.
                if (amountDouble > 0) {
                    // The title comes from good as loaded by fillInActivity; the GUID is added in
                    // a separate lookup, and if that lookup throws, the line is returned without a
                    // GUID.
                    SoldGood soldGood = new SoldGood(idGood,amountDouble,amountInPackage,price,good.getTitle());

                    try {
                        SingleGood singleGood = getHelper().getGoodDao().queryForId(idGood);
                        soldGood.setGoodGUID(singleGood.getGuid());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("serialized_good", soldGood);
                    intent.putExtras(bundle);
                    // The line id is attached only when editing, so the caller can replace that
                    // line rather than add a new one.
                    if (idSoldGood != -1) {
                        intent.putExtra("serialized_id", idSoldGood);
                    }
                    SingleGoodSaleActivity.this.setResult(RESULT_OK, intent);
                    SingleGoodSaleActivity.this.finish();
                } else {
                    showDialogError();
                }
            }

        });

        final Button confirmAndAdd = (Button) findViewById(R.id.buttonConfirmAndAdd);
        confirmAndAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double amountDouble = 0;
                double amountInPackage = 0;
                try {
                    amountDouble = Double.valueOf(amount.getText().toString());
                    amountInPackage = Double.valueOf(amountInPackageField.getText().toString());
                } catch (NumberFormatException nfe) {
                    Log.w("GoodSale", "amount is not specified");
                }

                price = roundTwoDecimals(price);
                amountDouble = roundTwoDecimals(amountDouble);
                amountInPackage = roundTwoDecimals(amountInPackage);

                if (amountDouble > 0) {
                    SoldGood soldGood = new SoldGood(idGood,amountDouble,amountInPackage,price,good.getTitle());
                    try {
                        SingleGood singleGood = getHelper().getGoodDao().queryForId(idGood);
                        soldGood.setGoodGUID(singleGood.getGuid());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("serialized_good", soldGood);
                    intent.putExtras(bundle);
                    if (idSoldGood != -1) {
                        intent.putExtra("serialized_id", idSoldGood);
                    }
                    // Same flow as the confirm button; only result code 8 instead of RESULT_OK
                    // lets the caller tell the two buttons apart.
                    SingleGoodSaleActivity.this.setResult(8, intent);
                    SingleGoodSaleActivity.this.finish();
                } else {
                    showDialogError();
                }
            }
        });

        // Amount watcher: it rounds the typed amount, writes the derived package count into the
        // other field and tints both fields blue, or tints this field red when the text is not a
        // number.
        amount.addTextChangedListener(new CustomTextWatcher(amount, amountInPackageField) {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int
                    count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (flagAmount) {
                    try {
                        // Writing the rounded text from inside the watcher runs this watcher again
                        // with flagAmount still true; the second pass finds the value already
                        // rounded and goes on to the conversion.
                        if (Double.valueOf(s.toString()) != roundTwoDecimals(Double.valueOf(s.toString()))) {
                            currentEditText.setText(String.valueOf(roundTwoDecimals(Double.valueOf(s.toString()))));
                            Selection.setSelection(currentEditText.getText(), currentEditText.getText().length());
                        }
                    } catch (NumberFormatException nfe) {
                        Log.w("Single good", "can't compare numbers");
                    }
                    try {
                        Log.w("Single good", "amount changed");
                        double amountDouble = Double.valueOf(s.toString());
                        // Set before the package field is written, so the package watcher does not
                        // convert back and overwrite the amount the user typed.
                        flagAmountInPackage = false;
                        if (good.dbGoodId != 0) {
                            try {
                                // The amount in package is reloaded from the database on every
                                // change, but only when good.dbGoodId is non-zero; otherwise the
                                // value already on good is used.
                                SingleGood storedGood = getHelper().getGoodDao().queryForFirst(getHelper().getGoodDao().queryBuilder().where().eq("_id", good.dbGoodId).prepare());
                                good.setAmountInPackage(storedGood.getAmountInPackage());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        if (good.getAmountInPackage() != 0) {
                            // The package count is cut to one decimal toward zero, not rounded: an
                            // amount of 25 with 12 per package gives 25/12*10 = 20.83, cut to 20,
                            // so the field shows 2.0.
                            double amountPack = (double) ((int) ((amountDouble / good.getAmountInPackage()) * 10)) / 10;
                            secondaryEditText.setText((String.valueOf(roundTwoDecimals(amountPack))));
                        } else {
                            // With no known package size, the package field simply mirrors the
                            // amount.
                            secondaryEditText.setText(String.valueOf(roundTwoDecimals(amountDouble)));
                        }
                        currentEditText.getBackground().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
                        secondaryEditText.getBackground().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
                    } catch (NumberFormatException nfe) {
                        Log.w("SingleGood", "incorrect amount");
                        currentEditText.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                    }
                } else {
                    // This change came from the package watcher; it is skipped and the guard is
                    // re-armed for the next user edit.
                    flagAmount = true;
                }
            }
        });
        amountInPackageField.addTextChangedListener(new CustomTextWatcher(amountInPackageField, amount) {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int
                    count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // Unlike the amount watcher, this one reloads the package size by idGood, and does
                // so before checking the flag, so it queries even on the changes it skips.
                if (idGood != 0) {
                    try {
                        SingleGood storedGood = getHelper().getGoodDao().queryForFirst(getHelper().getGoodDao().queryBuilder().where().eq("_id", idGood).prepare());
                        good.setAmountInPackage(storedGood.getAmountInPackage());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // Same rounding and re-entry as the amount watcher, after which the package count
                // is multiplied back into the amount field.
                if (flagAmountInPackage) {
                    try {
                        if (Double.valueOf(s.toString()) != roundTwoDecimals(Double.valueOf(s.toString()))) {
                            currentEditText.setText(String.valueOf(roundTwoDecimals(Double.valueOf(s.toString()))));
                            Selection.setSelection(currentEditText.getText(), currentEditText.getText().length());
                        }
                    } catch (NumberFormatException nfe) {
                        Log.w("Single good", "can't compare numbers");
                    }
                    Log.w("Single good", "amount in package changed");
                    try {
                        double amountDouble = Double.valueOf(s.toString());
                        flagAmount = false;
                        if (good.getAmountInPackage() != 0) {
                            // No truncation in this direction: 2.5 packages with 12 per package
                            // writes 30.0 into the amount field.
                            double amountOverall = amountDouble * good.getAmountInPackage();
                            amount.setText(String.valueOf(roundTwoDecimals(amountOverall)));
                        } else {
                            amount.setText(String.valueOf(roundTwoDecimals(amountDouble)));
                        }
                        currentEditText.getBackground().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
                        secondaryEditText.getBackground().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
                    } catch (NumberFormatException nfe) {
                        Log.w("SingleGood", "incorrect amount in package");
                        currentEditText.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                    }
                } else {
                    // This change came from the amount watcher or from fillInSentSoldGood; the
                    // guard is reset and nothing is converted.
                    flagAmountInPackage = true;
                }
            }
        });

        // Runs before the good is loaded, so it looks the good's GUID up by idGood on its own.
        fillInAlreadyOrderedAmount();
        // Clearing both fields runs both watchers; empty text fails to parse, so each field ends
        // up tinted red until a number is entered.
        amount.setText("");
        amountInPackageField.setText("");

        // Restores an existing line after the fields were cleared, so its values are the ones left
        // in the form.
        if (orderSentGood != null) {
            fillInSentSoldGood(orderSentGood);
        }
        // Runs last. For a new line it preselects the first price, which the spinner listener
        // writes into the price field; a restored line keeps its price.
        fillInActivity(orderSentGood);
    }

    public void showDialogError() {
        // Modal warning with a single OK button that only closes the dialog; the entered values
        // stay as they are.
        AlertDialog alertDialog = new AlertDialog.Builder(SingleGoodSaleActivity.this).create();
        alertDialog.setTitle("Предупреждение");
        alertDialog.setMessage("Пожалуйста, укажите верное количество товара.");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }


    /**
     * For a real contragent it lists, per earlier order, the total quantity of this good on that
     * order as "date - sum" lines, leaving out orders where the total is not positive.
     */
    private void fillInAlreadyOrderedAmount() {
        if (!contragentGUID.equals("00000000-00000000-00000000-00000000-00000000")) {
            findViewById(R.id.titleOrderedByContragent).setVisibility(View.VISIBLE);
            findViewById(R.id.orderedByContragent).setVisibility(View.VISIBLE);
            TextView orderedBefore = (TextView) findViewById(R.id.orderedByContragent);
            String result = "";
            try {
                PreparedQuery<Order> query = getHelper().getOrderDao().queryBuilder()
                        .where().eq("contragentId", contragentGUID).prepare();

                List<Order> listOrders = getHelper().getOrderDao().query(query);
                for (Order order : listOrders) {
                    // The raw SUM is filtered by order and by the good's GUID, so lines of the
                    // same good under another local id still count.
                    PreparedQuery<SoldGood> queryGood = getHelper().getSoldGoodDao().queryBuilder().selectRaw("SUM(amount)").
                            where().eq("parent", order).and().eq("goodGUID", getHelper().getGoodDao().queryForId(idGood).getGuid()).prepare();
                    Double sum = getHelper().getSoldGoodDao().queryRaw(queryGood.getStatement(), new RawRowMapper<Double>() {
                        @Override
                        public Double mapRow(String[] columnNames, String[] resultColumns) {
                            // SUM over no matching rows yields SQL NULL, which is mapped to 0 so
                            // the order is skipped instead of failing to parse.
                            return resultColumns[0] == null ? 0 : Double.parseDouble(resultColumns[0]);
                        }
                    }).getFirstResult();
                    if (sum > 0) {
                        result += order.getDate() + " - " + sum + System.getProperty("line.separator");
                    }
                }
                if (result.length() > 0) {
                    // Drops the last character, removing the line separator appended after the
                    // final entry.
                    result = result.substring(0, result.length() - 1);
                }
                orderedBefore.setText(String.valueOf(result));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called after the fields are cleared and before the catalogue data is loaded, so at this
     * point good may still be the empty placeholder.
     */
    private void fillInSentSoldGood(SoldGood soldGood) {
        ((EditText) findViewById(R.id.goodAmountOrder)).setText(String.valueOf(soldGood.amount));
        // The package watcher skips once, so it does not rewrite the stored amount from the
        // truncated package count.
        flagAmountInPackage = false;
        ((EditText) findViewById(R.id.amountPackagesOrder)).setText(String.valueOf(soldGood.amountPackages));
        ((EditText) findViewById(R.id.editTextPrice)).setText(String.valueOf(soldGood.getPrice()));
    }

    /**
     * Loads the good by id and fills the read-only card; the weight shown per unit is the weight
     * divided by the amount in package when that is positive, for example 6 over 12 shows 0.500,
     * while package_weight shows the raw weight. With idGood 0, nothing is loaded and the card and
     * spinner stay empty.
     */
    private void fillInActivity(SoldGood orderSentGood) {
        if (idGood != 0) {
            try {
                good = getHelper().getGoodDao().queryForId(idGood);
                ((TextView) findViewById(R.id.goodArticle)).setText(good.getArticle());
                ((TextView) findViewById(R.id.barcode)).setText(good.getBarcode());
                ((TextView) findViewById(R.id.goodTitle)).setText(good.getTitle());
                // Without a stock, the good's own amount is shown; with one, the balance row for
                // that stock's GUID and this good is read, and a missing row shows 0.0 for both
                // figures.
                if (idStock <= 0) {
                    ((TextView) findViewById(R.id.goodAmount)).setText(String.format("%.2f", good.getAmount()));
                    ((TextView) findViewById(R.id.amountPackages)).setText(String.format("%.2f", good.getAmountInPackage() > 0 ? good.getAmount() / good.getAmountInPackage() : good.getAmount()));
                } else {
                    SingleGood singleGood = getHelper().getGoodDao().queryForId(idGood);
                    String guid = getHelper().getStockDao().queryForId(idStock).getStockGUID();
                    Amount amount = getHelper().getAmountDao().queryForFirst(getHelper().getAmountDao().queryBuilder().where().eq("stock", guid)
                            .and().eq("parent", singleGood).prepare());
                    if (amount != null) {
                        ((TextView) findViewById(R.id.goodAmount)).setText(String.valueOf(amount.getValue()));
                        double amountPackages = amount.getValue();
                        // Package count here is a plain division formatted to two decimals, for
                        // example a balance of 30 with 12 per package shows 2.50; the form fields
                        // instead cut to one decimal.
                        if (good.getAmountInPackage() > 0) {
                            amountPackages = amount.getValue() / good.getAmountInPackage();
                        }
                        ((TextView) findViewById(R.id.amountPackages)).setText(String.format("%.2f", amountPackages));
                    } else {
                        ((TextView) findViewById(R.id.goodAmount)).setText(String.valueOf(0.0));
                        ((TextView) findViewById(R.id.amountPackages)).setText(String.valueOf(0.0));
                    }
                }
                ((TextView) findViewById(R.id.goodWeight)).setText(String.format("%.3f", good.getAmountInPackage() > 0 ? (float) good.getWeight() / good.getAmountInPackage() : good.getWeight()));
                ((TextView) findViewById(R.id.goodCountry)).setText(good.getCountry());
                ((TextView) findViewById(R.id.goodUnit)).setText(good.getUnit());
                ((TextView) findViewById(R.id.amountInPackage)).setText(String.valueOf(good.getAmountInPackage()));
                ((TextView) findViewById(R.id.package_weight)).setText(String.valueOf(good.getWeight()));


                PreparedQuery<Price> query = getHelper().getPriceDao().queryBuilder()
                        .where().eq("parent", good).prepare();

                final List<Price> list = getHelper().getPriceDao().query(query);
                String lineToAdd;
                List<String> spinnerArray = new ArrayList<>();
                for (Price price : list) {
                    lineToAdd = price.priceToString();
                    spinnerArray.add(lineToAdd);
                }
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, spinnerArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner sItems = (Spinner) findViewById(R.id.spinnerPrices);
                // The wrapper puts a placeholder row in front of the prices, so spinner positions
                // are one higher than indexes in list.
                sItems.setAdapter(new NothingSelectedSpinnerAdapter(
                        adapter,
                        R.layout.contact_spinner_row_nothing_selected,
                        this));
                sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view,
                                               int pos, long id) {
                        // position 0 is the "nothing selected" row
                        if (pos > 0) {
                            // Setting the text runs the price watcher, which parses and rounds it
                            // into the price field.
                            textFieldPrice.setText(String.valueOf(list.get(pos - 1).getValue()));
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // With no prices the spinner is hidden. Otherwise, for a new line, the first real
                // price, at position 1, is selected, and its listener fills the price field.
                if (adapter.getCount() == 0) {
                    // adapter here is the inner adapter, so its count is the number of prices for
                    // the good.
                    sItems.setVisibility(View.GONE);
                } else if (adapter.getCount() >= 1 && orderSentGood == null) {
                    // Position 1 is the first real price; a restored line is excluded so its saved
                    // price is not overwritten.
                    sItems.setSelection(1);
                    sItems.setSelected(true);
                }


            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Base for the two quantity watchers, giving each the field it watches and the field it
     * writes; subclasses must supply all three TextWatcher methods.
     */
    public abstract class CustomTextWatcher implements TextWatcher {

        final EditText currentEditText;
        final EditText secondaryEditText;

        CustomTextWatcher(EditText currentEditText,
                          EditText secondaryEditText) {
            this.currentEditText = currentEditText;
            this.secondaryEditText = secondaryEditText;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each OpenHelperManager.getHelper call must be matched by one releaseHelper, and the null
        // check keeps this to at most one release per activity.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    private MyOpenHelper getHelper() {
        // The first call acquires the shared helper and later calls reuse it until onDestroy.
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(this, MyOpenHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Formats with at most two decimals and the default half-even rounding, using '.' as the
     * decimal separator so Double.valueOf can parse the result in any locale: 1.006 becomes "1.01"
     * and 3.0 becomes "3", returned as 3.0. If the text cannot be parsed, the input is returned
     * unchanged.
     */
    private double roundTwoDecimals(double d) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setGroupingSeparator('.');
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat twoDForm = new DecimalFormat("#.##", otherSymbols);
        try {
            d = Double.valueOf(twoDForm.format(d));
        } catch (NumberFormatException NFE) {
            NFE.printStackTrace();
        }
        return d;
    }

}
