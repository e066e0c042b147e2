/*
 * Click listener that captures a transaction, its page and three text values. On each click it
 * passes all of them, plus the clicked view, to ManualTransactionsPage.showApplyConfirmStatic. The
 * values are fixed at construction, so every click uses the same arguments.
 */
package app.trader.asset;

import android.view.View;

import com.cylaren.trader.controller.asset.ManualTransactionsPage;

import app.dto.ManualTransactionDto;

public final class ManualTransactionClickListener implements android.view.View.OnClickListener {
    public final ManualTransactionDto model;
    public final ManualTransactionsPage page;
    public final String firstText;
    public final String secondText;
    public final String thirdText;
    public  ManualTransactionClickListener(ManualTransactionDto model, ManualTransactionsPage page, String firstText, String secondText, String thirdText){
        super();
        this.model = model;
        this.page = page;
        this.firstText=firstText;
        this.secondText=secondText;
        this.thirdText=thirdText;
    }
    @Override
    public final void onClick(View it) {
        ManualTransactionsPage.showApplyConfirmStatic(this.model, this.page, this.firstText, this.secondText, this.thirdText, it);
    }


}
