/*
 * Wraps a block as a callable; invoking it runs the block.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

class BlockRunner(private val block:() -> Unit): () -> Unit{
    override fun invoke() {
        runBlock()
    }

    fun runBlock(){
        block()
    }
}
