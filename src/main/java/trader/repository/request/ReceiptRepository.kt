/*
 * Exposes receipt upload, cancelling, type listing and paged listing as RequestState results from
 * the receipt data source. Saving, cancelling and type lookup run through TimedStreamFlow with a
 * mapper that narrows the response, while the paged listing uses TimedRequestFlow with no mapper.
 */
package trader.repository.request

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.data.repository.TimedStreamFlow
import app.dto.PaginationList
import app.dto.Receipt
import app.dto.RequestType
import app.network.FailureResult
import app.network.UploadFileQuery
import app.api.ReceiptRepository as ReceiptDataSource

class ReceiptRepository {
  fun addReceipt(uploadQuery: UploadFileQuery)
      : RequestState<Boolean, FailureResult> =
    TimedStreamFlow<_, Boolean> {
      // The upload query is split into its file part and query map for the data source.
      ReceiptDataSource().saveReceipt(uploadQuery.filePart, uploadQuery.queryMap)
    }
      .withDataMapper { it.success }
      .collect()


  fun cancelReceipt(id: String)
          : RequestState<Boolean, FailureResult> =
    TimedStreamFlow<_, Boolean> {
      ReceiptDataSource().cancelReceipt(id)
    }
      .withDataMapper { it.success }
      .collect()


  /**
   * A response without isSuccess maps to an empty type list.
   */
  fun getReceiptTypes()
      : RequestState<ArrayList<RequestType>, FailureResult> =
    TimedStreamFlow<_, ArrayList<RequestType>> {
      ReceiptDataSource().getReceiptTypes()
    }
      .withDataMapper {
        if (it.isSuccess) it.receiptRequestTypes
        else arrayListOf()
      }
      .collect()


  fun getReceipts(
    from: String?,
    to: String?,
    sort: String,
    page: Int,
    pageSize: Int
  ): RequestState<PaginationList<Receipt>, FailureResult> =
    TimedRequestFlow {
      // The date bounds may be null and are passed on unchanged, along with the sort key and
      // paging values.
      ReceiptDataSource().getReceipts(
        from,
        to,
        sort,
        page,
        pageSize
      )
    }
      .collect()
}
