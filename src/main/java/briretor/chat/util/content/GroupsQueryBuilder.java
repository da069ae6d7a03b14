/*
 * Builds a SELECT that derives the list of groups from the group_members table, yielding one row
 * per distinct group_order. The result renames group_name to name and group_order to sort_order.
 */
package briretor.chat.util.content;

import org.mariotaku.querybuilder.Columns;
import org.mariotaku.querybuilder.OrderBy;
import org.mariotaku.querybuilder.Tables;
import org.mariotaku.querybuilder.query.SQLSelectQuery;

public class GroupsQueryBuilder {
    public static SQLSelectQuery build() {
        final SQLSelectQuery.Builder builder = new SQLSelectQuery.Builder();
        builder.select(new Columns(new Columns.Column[]{
                new Columns.Column("account_id", "account_id"),
                new Columns.Column("_id", "_id"),
                new Columns.Column("group_name", "name"),
                new Columns.Column("group_order", "sort_order")
        }));
        builder.from(new Tables("group_members"));
        // Grouping by group_order collapses every member row of a group into one row.
        builder.groupBy(new Columns.Column("group_order"));
        builder.orderBy(new OrderBy("group_order"));
        return builder.build();
    }
}
