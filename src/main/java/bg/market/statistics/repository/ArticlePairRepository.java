package bg.market.statistics.repository;

import bg.market.statistics.domain.ArticlePair;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** How many bills each pair of articles appears in together. */
public interface ArticlePairRepository extends JpaRepository<ArticlePair, UUID> {

    /** The strongest pairs overall. */
    List<ArticlePair> findAllByOrderByTimesTogetherDesc(Pageable page);

    /** The strongest pairs of one article, in either of the two columns. */
    @Query("select p from ArticlePair p"
            + " where p.firstArticleId = :id or p.secondArticleId = :id"
            + " order by p.timesTogether desc")
    List<ArticlePair> findForArticle(@Param("id") UUID articleId, Pageable page);
}
