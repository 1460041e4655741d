/*
 * Holds one recipe row's text fields; toString prints them under the labels strTitle, strCount and
 * strCount2.
 */
package app.recipe.list;

public class RecipeItem {
    public String title;
    public String count;
    public String detail;

    @Override
    public String toString() {
        return "MyItem{" +
                "strTitle='" + title + '\'' +
                ", strCount='" + count + '\'' +
                ", strCount2='" + detail + '\'' +
                '}';
    }
}
