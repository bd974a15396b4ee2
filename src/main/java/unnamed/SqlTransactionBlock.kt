/*
 * Runs block on a transaction opened for sql and closes it afterwards, even on failure.
 */
package unnamed

suspend fun sqlTransactionBlock(holder: DatabaseHolder, sql: String, block: (Any?) -> Any?): Any? {
    val openTransaction = holder.database.openTransaction(sql)
    return openTransaction.use {
        block(it)
    }
}
